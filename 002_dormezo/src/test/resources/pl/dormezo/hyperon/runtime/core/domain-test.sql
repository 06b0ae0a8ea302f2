create table DomainType (id int primary key, profile_code varchar(30), code varchar(200), name varchar(255), rootType boolean,
  typeNature varchar(30), archive boolean default false, modifiedDate timestamp);
create table DomainTypeCollection (id int primary key, type_id int, collectionType_id int, code varchar(200), name varchar(255),
  multiple boolean, visible boolean, collOrder int, archive boolean default false, modifiedDate timestamp);
create table DomainTypeAttribute (id int primary key, type_id int, attrtype varchar(20), code varchar(200), name varchar(255),
  attrOrder int, defaultRefType varchar(20), defaultRefName varchar(255), groupName varchar(100), archive boolean default false,
  groupOrder int, modifiedDate timestamp);
create table DomainElement (id int primary key, profile_code varchar(30), parent_id int, collection_id int, regionVersion_id int,
  code varchar(100), name varchar(255), archive boolean default false, copyFromId int, head boolean, workSessionId int default 0,
  lastUpdate timestamp default current_timestamp);
create table DomainElementAttribute (id int primary key, domainElement_id int, typeAttribute_id int, refType varchar(20), refName varchar(4000));
create table DomainElementExtraAttr (id int primary key, domainElement_id int, code varchar(100), name varchar(255), attrType varchar(100),
  refType varchar(20), attrValue varchar(4000));
create table DomainReference (id int primary key, parent_id int, collection_id int, elementPath varchar(1000));

-- profile P: products P1 and P2 published; in anna's session (7) P1 changed, P2 deleted and P3 added
insert into DomainType (id, profile_code, code, name, rootType) values (1, 'P', 'ROOT', 'root', true);
insert into DomainType (id, profile_code, code, name, rootType) values (2, 'P', 'PRODUCT', 'product', false);
insert into DomainTypeCollection (id, type_id, collectionType_id, code, name, multiple, visible, collOrder) values (10, 1, 2, 'products', 'Products', true, true, 0);
insert into DomainTypeAttribute (id, type_id, attrtype, code, name, attrOrder, groupOrder) values (20, 2, 'business', 'rate', 'Rate', 0, 0);
insert into DomainElement (id, profile_code, collection_id, code, name, head) values (11, 'P', 10, 'P1', 'Product 1', true);
insert into DomainElement (id, profile_code, collection_id, code, name, head) values (12, 'P', 10, 'P2', 'Product 2', true);
insert into DomainElement (id, profile_code, collection_id, code, name, head, workSessionId, copyFromId) values (13, 'P', 10, 'P1', 'Product 1', false, 7, 11);
insert into DomainElement (id, profile_code, collection_id, code, name, head, workSessionId, copyFromId, archive) values (14, 'P', 10, 'P2', 'Product 2', false, 7, 12, true);
insert into DomainElement (id, profile_code, collection_id, code, name, head, workSessionId) values (15, 'P', 10, 'P3', 'Product 3', false, 7);
insert into DomainElementAttribute values (31, 11, 20, 'LITERAL', '5');
insert into DomainElementAttribute values (32, 13, 20, 'PARAMETER', 'tariff[rate]');
