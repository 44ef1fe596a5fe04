-- Example data (stands in for the host's sales orders, not real ones): orders of customers 2001, 2002 for materials
-- 3001, 3002, dated N days before today; status C (approved) in currency 1 (CNY) count, the last two orders do not.
-- Also the price-action text of customer 2001 and material 3001 over 90 days.
INSERT INTO t_sm_salorder (fid, fcustomerid, fbizdate, fsettlecurrencyid, fbillstatus) VALUES
(7001, 2001, DATEADD(HOUR, 10, CURRENT_DATE - 1), 1, 'C'),
(7002, 2001, DATEADD(HOUR, 15, CURRENT_DATE - 1), 1, 'C'),
(7003, 2002, DATEADD(HOUR, 9, CURRENT_DATE - 1), 1, 'C'),
(7004, 2001, DATEADD(HOUR, 11, CURRENT_DATE - 3), 1, 'C'),
(7005, 2002, DATEADD(HOUR, 16, CURRENT_DATE - 3), 1, 'C'),
(7006, 2001, DATEADD(HOUR, 8, CURRENT_DATE - 5), 1, 'C'),
(7007, 2002, DATEADD(HOUR, 14, CURRENT_DATE - 5), 1, 'C'),
(7008, 2001, DATEADD(HOUR, 10, CURRENT_DATE - 100), 1, 'C'),
(7009, 2001, DATEADD(HOUR, 12, CURRENT_DATE - 1), 1, 'B'),
(7010, 2001, DATEADD(HOUR, 13, CURRENT_DATE - 1), 2, 'C');

INSERT INTO t_sm_salorderentry (fentryid, fid, fmaterialid, fpriceandtax) VALUES
(7101, 7001, 3001, 10),
(7102, 7002, 3001, 12),
(7103, 7003, 3002, 20),
(7104, 7004, 3001, 9),
(7105, 7004, 3002, 30),
(7106, 7005, 3001, 15),
(7107, 7006, 3001, 8),
(7108, 7007, 3002, 18),
(7109, 7008, 3001, 7),
(7110, 7009, 3001, 100),
(7111, 7010, 3001, 1000);

INSERT INTO t_aiqa_config_entry (fcode, fvalue) VALUES ('2001_3001_LAST_90_DAYS', '近三个月钢材上涨，单价随之上调');
