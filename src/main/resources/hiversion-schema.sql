-- Tables and sequence that the version-update components read and write.
create table MNGTVERINF (
    VER_NO   varchar primary key,
    PRO_ID   varchar,
    UPD_LST  varchar,
    UPD_PAK  varchar,
    VER_STS  varchar,
    ROL_FLAG varchar
);
create table MNGTVERJRN (
    JRN_NO      varchar primary key,
    RG_NM       varchar,
    NODE_NM     varchar,
    VER_NO      varchar,
    MOD_DT      varchar,
    OPR_ID      varchar,
    STS         varchar,
    OLD_PAK     varchar,
    OLD_PAK_MD5 varchar,
    FIL_LST     varchar,
    ERR_INF     varchar,
    JRN_STS     varchar default '1'
);
create table MNGTVERFIL (
    FIL_LST_ID varchar,
    UPD_FIL    varchar,
    MOD_DT     varchar,
    FIL_SIZE   varchar,
    VER_NO     varchar
);
create table MNGTNODINF (
    RG_NM     varchar,
    NODE_NM   varchar,
    NODE_IP   varchar,
    NODE_PORT varchar,
    APP_PORT  varchar,
    REM_WSP   varchar,
    WORK_DIR  varchar
);
create table MNGTRGNINF (
    RG_NM varchar primary key
);
create sequence PUBSIDN;
