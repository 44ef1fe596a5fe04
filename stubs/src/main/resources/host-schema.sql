-- Stand-in for the host platform's tables (not the real platform): only the basedata, sales order and stock tables the plug-in touches, H2 dialect.

CREATE TABLE t_bos_org (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255)
);

CREATE TABLE t_bos_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fphone VARCHAR(50)
);

CREATE TABLE t_bd_currency (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fsign VARCHAR(10)
);

CREATE TABLE t_bd_measureunits (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255)
);

CREATE TABLE t_bd_exratetable (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255)
);

CREATE TABLE t_gai_repository (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255)
);

CREATE TABLE t_bd_customer (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fbizpartner_phone VARCHAR(50),
    fbizpartner_address VARCHAR(500),
    fstatus VARCHAR(10),
    fcreateorg BIGINT COMMENT 'bos_org',
    fcreator BIGINT COMMENT 'bos_user',
    fmodifier BIGINT COMMENT 'bos_user',
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);

CREATE TABLE t_bd_material (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fmodelnum VARCHAR(255),
    fbaseunit BIGINT COMMENT 'bd_measureunits',
    fpicturefield VARCHAR(1000),
    fdescription VARCHAR(2000),
    fstatus VARCHAR(10),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);

CREATE TABLE t_bd_materialinventoryinfo (
    fid BIGINT PRIMARY KEY,
    fmasterid BIGINT COMMENT 'bd_material',
    fbarcode VARCHAR(100)
);

CREATE TABLE t_sm_salorder (
    fid BIGINT PRIMARY KEY,
    fcustomerid BIGINT,
    fbizdate TIMESTAMP,
    fsettlecurrencyid BIGINT,
    fbillstatus VARCHAR(10)
);

CREATE TABLE t_sm_salorderentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fmaterialid BIGINT,
    fpriceandtax DECIMAL(23,10)
);

CREATE TABLE t_im_inv_realbalance (
    fid BIGINT PRIMARY KEY,
    fmaterialid BIGINT,
    fbaseqty DECIMAL(23,10)
);
