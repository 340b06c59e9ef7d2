-- Graph tables of route aidb (GraphStore, traversals), created when missing
CREATE TABLE IF NOT EXISTS t_gai_egm_vertex (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR(64),
    fschemaid BIGINT DEFAULT 0 NOT NULL,
    fdataid BIGINT DEFAULT 0 NOT NULL,
    flabel VARCHAR(255),
    fcreatetime DATETIME,
    fmodifytime DATETIME
);
CREATE TABLE IF NOT EXISTS t_gai_egm_vertex_p (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR(64),
    fschemaid BIGINT DEFAULT 0 NOT NULL,
    felementid BIGINT DEFAULT 0 NOT NULL,
    fkey VARCHAR(255),
    fstring VARCHAR,
    fnumber DECIMAL(38,10),
    fbool CHAR(1),
    fdate DATETIME,
    fdatatype INT DEFAULT 0 NOT NULL,
    fcreatetime DATETIME,
    fmodifytime DATETIME
);
CREATE TABLE IF NOT EXISTS t_gai_egm_edge (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR(64),
    fschemaid BIGINT DEFAULT 0 NOT NULL,
    flabel VARCHAR(255),
    foutvid BIGINT DEFAULT 0 NOT NULL,
    finvid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime DATETIME,
    fmodifytime DATETIME
);
CREATE TABLE IF NOT EXISTS t_gai_egm_edge_p (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR(64),
    fschemaid BIGINT DEFAULT 0 NOT NULL,
    felementid BIGINT DEFAULT 0 NOT NULL,
    fkey VARCHAR(255),
    fstring VARCHAR,
    fnumber DECIMAL(38,10),
    fbool CHAR(1),
    fdate DATETIME,
    fdatatype INT DEFAULT 0 NOT NULL,
    fcreatetime DATETIME,
    fmodifytime DATETIME
);
CREATE TABLE IF NOT EXISTS t_gai_egm_dict (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR(64),
    fschemaid BIGINT DEFAULT 0 NOT NULL,
    fvalue VARCHAR,
    flabel VARCHAR(255),
    fcreatetime DATETIME,
    fmodifytime DATETIME
);
