create table PRODUCT (ID integer primary key, NAME varchar(255));
