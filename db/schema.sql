-- Server schema (T-SQL): the tables and columns that the app's repositories read and write.
-- send_car.send_sd and send_sdtime, lorvidor_track.duration_seconds and the current-location
-- table's send_name, send_from and send_to are added by the repositories themselves when missing.

CREATE TABLE dbo.company (
    comp_name NVARCHAR(50) NOT NULL PRIMARY KEY
);

CREATE TABLE dbo.account (
    comp NVARCHAR(50) NOT NULL,
    user_no NVARCHAR(20) NOT NULL,
    user_name NVARCHAR(50) NULL,
    user_pas NVARCHAR(50) NULL,
    PRIMARY KEY (comp, user_no)
);

CREATE TABLE dbo.send_car (
    comp NVARCHAR(50) NOT NULL,
    send_date VARCHAR(8) NOT NULL,
    send_no NVARCHAR(20) NOT NULL,
    send_ip NVARCHAR(20) NULL,
    send_tel NVARCHAR(30) NULL,
    send_att NVARCHAR(50) NULL,
    send_name NVARCHAR(100) NULL,
    send_from NVARCHAR(300) NULL,
    send_to NVARCHAR(300) NULL,
    send_memo1 NVARCHAR(300) NULL,
    send_memo2 NVARCHAR(300) NULL,
    send_memo3 NVARCHAR(300) NULL,
    send_drvno NVARCHAR(20) NULL,
    send_drvname NVARCHAR(50) NULL,
    send_carno NVARCHAR(20) NULL,
    send_chkdate VARCHAR(15) NULL,
    PRIMARY KEY (comp, send_date, send_no)
);

CREATE TABLE dbo.lorvidor_track (
    track_id BIGINT IDENTITY(1, 1) NOT NULL PRIMARY KEY,
    comp NVARCHAR(50) NOT NULL,
    send_date VARCHAR(8) NOT NULL,
    send_no NVARCHAR(20) NOT NULL,
    send_drvno NVARCHAR(20) NOT NULL,
    send_drvname NVARCHAR(50) NULL,
    send_carno NVARCHAR(20) NULL,
    track_status NVARCHAR(20) NOT NULL,
    started_at DATETIME2 NULL,
    ended_at DATETIME2 NULL,
    point_count INT NOT NULL DEFAULT 0,
    total_distance_m FLOAT NULL,
    last_lat FLOAT NULL,
    last_lng FLOAT NULL,
    last_point_time DATETIME2 NULL,
    app_version NVARCHAR(30) NULL,
    updated_at DATETIME2 NULL
);

CREATE TABLE dbo.lorvidor_track_point (
    point_id BIGINT IDENTITY(1, 1) NOT NULL PRIMARY KEY,
    track_id BIGINT NOT NULL,
    comp NVARCHAR(50) NOT NULL,
    send_date VARCHAR(8) NOT NULL,
    send_no NVARCHAR(20) NOT NULL,
    send_drvno NVARCHAR(20) NOT NULL,
    sequence_no INT NOT NULL,
    lat FLOAT NOT NULL,
    lng FLOAT NOT NULL,
    speed FLOAT NULL,
    heading FLOAT NULL,
    accuracy FLOAT NULL,
    altitude FLOAT NULL,
    device_recorded_at DATETIME2 NULL
);

CREATE TABLE dbo.lorvidor_driver_current_location (
    comp NVARCHAR(50) NOT NULL,
    send_drvno NVARCHAR(20) NOT NULL,
    send_drvname NVARCHAR(50) NULL,
    send_carno NVARCHAR(20) NULL,
    send_date VARCHAR(8) NULL,
    send_no NVARCHAR(20) NULL,
    track_id BIGINT NULL,
    lat FLOAT NULL,
    lng FLOAT NULL,
    speed FLOAT NULL,
    heading FLOAT NULL,
    accuracy FLOAT NULL,
    device_recorded_at DATETIME2 NULL,
    server_received_at DATETIME2 NULL,
    updated_at DATETIME2 NULL,
    PRIMARY KEY (comp, send_drvno)
);

CREATE TABLE dbo.lorvidor_sync_log (
    log_id BIGINT IDENTITY(1, 1) NOT NULL PRIMARY KEY,
    comp NVARCHAR(50) NOT NULL,
    user_no NVARCHAR(20) NULL,
    send_date VARCHAR(8) NULL,
    send_no NVARCHAR(20) NULL,
    track_id BIGINT NULL,
    action_name NVARCHAR(50) NOT NULL,
    result_code NVARCHAR(20) NULL,
    message NVARCHAR(500) NULL,
    app_version NVARCHAR(30) NULL,
    device_time DATETIME2 NULL
);
