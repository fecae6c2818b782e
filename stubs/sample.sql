-- Sample data for the SQL Server stand-in (stubs/SqlServerStandIn.kt): two companies, one driver
-- account (company 台北總公司, user D001, password 1234) and a few dispatches assigned to it.
INSERT INTO dbo.company (comp_name) VALUES (N'台北總公司'), (N'台中分公司');
INSERT INTO dbo.account (comp, user_no, user_name, user_pas) VALUES (N'台北總公司', N'D001', N'王大明', N'1234');
INSERT INTO dbo.send_car (comp, send_date, send_no, send_ip, send_tel, send_att, send_name, send_from, send_to, send_drvno, send_drvname, send_carno)
VALUES (N'台北總公司', '20261216', N'A001', N'C100', N'02-2345-6789', N'林小姐', N'林家搬家', N'台北市信義區松仁路 100 號', N'新北市板橋區文化路 20 號', N'D001', N'王大明', N'ABC-1234'),
       (N'台北總公司', '20261217', N'A002', N'C200', N'02-8765-4321', N'陳先生', N'陳氏辦公室', N'台北市中山區南京東路 50 號', N'桃園市中壢區中正路 8 號', N'D001', N'王大明', N'ABC-1234'),
       (N'台北總公司', '20261218', N'A003', N'C300', N'03-555-1234', N'張太太', N'張宅', N'新竹市東區光復路 1 號', N'台北市大安區和平東路 3 號', N'D001', N'王大明', N'ABC-1234');
