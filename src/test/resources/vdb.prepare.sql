create table TOPIC (ID varchar(40), WROWNERID integer, NAME varchar(255), primary key (ID, WROWNERID));
create table NOTE (ID varchar(40), WROWNERID integer, TEXT varchar(255), TOPIC_ID varchar(40), TOPIC_WROWNERID integer, primary key (ID, WROWNERID));
