insert into TOPIC (ID, WROWNERID, NAME) values ('general', :ownerId, 'General');
insert into NOTE (ID, WROWNERID, TEXT, TOPIC_ID, TOPIC_WROWNERID) values ('welcome', :ownerId, 'Welcome', 'general', :ownerId);
