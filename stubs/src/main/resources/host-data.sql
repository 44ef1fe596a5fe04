-- Stand-in for the host platform's data (not real data): one org, one user, currency, units, customers, materials, goods info and stock.

INSERT INTO t_bos_org (fid, fnumber, fname) VALUES
    (100000, '100000', '华东销售公司');

INSERT INTO t_bos_user (fid, fnumber, fname, fphone) VALUES
    (1000, 'admin', '管理员', '13800000000');

INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES
    (1, 'CNY', '人民币', '¥');

INSERT INTO t_bd_measureunits (fid, fnumber, fname) VALUES
    (11, 'pcs', '个'),
    (12, 'set', '台'),
    (13, 'm', '米'),
    (14, 'piece', '件');

INSERT INTO t_bd_customer (fid, fnumber, fname, fbizpartner_phone, fbizpartner_address, fstatus, fcreateorg, fcreator, fmodifier, fcreatetime, fmodifytime) VALUES
    (2001, 'CUS-0001', '上海华东机电有限公司', '021-58880001', '上海市浦东新区张江路100号', 'C', 100000, 1000, 1000, TIMESTAMP '2025-01-02 09:00:00', TIMESTAMP '2025-03-01 10:00:00'),
    (2002, 'CUS-0002', '北京精工五金有限公司', '010-66660002', '北京市朝阳区建国路88号', 'C', 100000, 1000, 1000, TIMESTAMP '2025-01-03 09:00:00', TIMESTAMP '2025-03-02 10:00:00'),
    (2003, 'CUS-0003', '深圳明达电子科技有限公司', '0755-83330003', '深圳市南山区科技园南路9号', 'C', 100000, 1000, 1000, TIMESTAMP '2025-01-04 09:00:00', TIMESTAMP '2025-03-03 10:00:00'),
    (2004, 'CUS-0004', '杭州恒信建材商行', '0571-87770004', '杭州市西湖区文三路20号', 'C', 100000, 1000, 1000, TIMESTAMP '2025-01-05 09:00:00', TIMESTAMP '2025-03-04 10:00:00'),
    (2005, 'CUS-0005', 'Acme Trading Co.', '13900000005', '苏州市工业园区星湖街5号', 'C', 100000, 1000, 1000, TIMESTAMP '2025-01-06 09:00:00', TIMESTAMP '2025-03-05 10:00:00'),
    (2006, 'CUS-0006', '广州新锐贸易有限公司', '020-38880006', '广州市天河区体育西路6号', 'A', 100000, 1000, 1000, TIMESTAMP '2025-01-07 09:00:00', TIMESTAMP '2025-03-06 10:00:00');

INSERT INTO t_bd_material (fid, fnumber, fname, fmodelnum, fbaseunit, fpicturefield, fdescription, fstatus, fcreatetime, fmodifytime) VALUES
    (3001, 'MAT-0001', '不锈钢螺丝', 'M6x20', 11, '/material/p1.png', '304不锈钢内六角螺丝', 'C', TIMESTAMP '2025-02-01 09:00:00', TIMESTAMP '2025-03-01 09:00:00'),
    (3002, 'MAT-0002', '不锈钢螺丝', 'M8x30', 11, '/material/p2.png', '316不锈钢外六角螺丝', 'C', TIMESTAMP '2025-02-02 09:00:00', TIMESTAMP '2025-03-02 09:00:00'),
    (3003, 'MAT-0003', '电动螺丝刀', 'DL-6012', 12, '/material/p3.png', '12V锂电充电式电动螺丝刀', 'C', TIMESTAMP '2025-02-03 09:00:00', TIMESTAMP '2025-03-03 09:00:00'),
    (3004, 'MAT-0004', '铜芯电线', 'BV-2.5', 13, '/material/p4.png', '2.5平方单股铜芯电线', 'C', TIMESTAMP '2025-02-04 09:00:00', TIMESTAMP '2025-03-04 09:00:00'),
    (3005, 'MAT-0005', '工作手套', 'GL-300', 14, '/material/p5.png', '防滑耐磨劳保手套', 'C', TIMESTAMP '2025-02-05 09:00:00', TIMESTAMP '2025-03-05 09:00:00'),
    (3006, 'MAT-0006', '台式钻床', 'Z4116', 12, '/material/p6.png', '16mm台式钻床', 'C', TIMESTAMP '2025-02-06 09:00:00', TIMESTAMP '2025-03-06 09:00:00'),
    (3007, 'MAT-0007', 'LED灯管', 'T8-18W', 11, '/material/p7.png', '1.2米T8 LED日光灯管', 'C', TIMESTAMP '2025-02-07 09:00:00', TIMESTAMP '2025-03-07 09:00:00'),
    (3008, 'MAT-0008', '角磨机', 'GA-100', 12, '/material/p8.png', '100型手持角磨机', 'C', TIMESTAMP '2025-02-08 09:00:00', TIMESTAMP '2025-03-08 09:00:00');

INSERT INTO t_aiqa_goodsinfo (fid, fmaterial, fbrand, fcategory, fprice, fmodifytime) VALUES
    (4001, 3001, '华力', '紧固件', 0.35, TIMESTAMP '2025-03-01 09:00:00'),
    (4002, 3002, '金刚', '紧固件', 0.80, TIMESTAMP '2025-03-02 09:00:00'),
    (4003, 3003, '华力', '电动工具', 199.00, TIMESTAMP '2025-03-03 09:00:00'),
    (4004, 3004, '远航', '电线电缆', 3.20, TIMESTAMP '2025-03-04 09:00:00'),
    (4005, 3005, '宏达', '劳保用品', 6.50, TIMESTAMP '2025-03-05 09:00:00'),
    (4006, 3006, '金刚', '机床设备', 1280.00, TIMESTAMP '2025-03-06 09:00:00'),
    (4007, 3007, '远航', '照明', 0, TIMESTAMP '2025-03-07 09:00:00');

INSERT INTO t_im_inv_realbalance (fid, fmaterialid, fbaseqty) VALUES
    (5001, 3001, 5000),
    (5002, 3002, 1200),
    (5003, 3003, 0),
    (5004, 3004, 800),
    (5005, 3005, 300),
    (5006, 3006, 5),
    (5007, 3007, 150);

INSERT INTO t_bd_materialinventoryinfo (fid, fmasterid, fbarcode) VALUES
    (6001, 3001, '6900000030011'),
    (6002, 3002, '6900000030028'),
    (6003, 3003, '6900000030035'),
    (6004, 3004, '6900000030042'),
    (6005, 3005, '6900000030059'),
    (6006, 3006, '6900000030066'),
    (6007, 3007, '6900000030073'),
    (6008, 3008, '6900000030080');
