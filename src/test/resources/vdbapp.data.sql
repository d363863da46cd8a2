insert into PRODUCT (ID, NAME) values (1, 'Seed pen');
insert into PRODUCT (ID, NAME) values (2, 'Seed ink');
