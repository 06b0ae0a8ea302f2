create table region (id int primary key, code varchar(30), profile_code varchar(30), archive boolean default false);
create table regionversion (id int primary key, region_id int, versionnumber varchar(30), active boolean, archive boolean default false, lastupdate timestamp);
create table userregionversion (id int primary key, username varchar(100), regionversion_id int);
create table WorkSession (id int primary key, status varchar(20), userName varchar(100), lastupdate timestamp);
create table parameter (id int primary key, name varchar(100), head boolean, archive boolean default false, worksessionid int default 0,
  regionversion_id int, lastupdate timestamp default current_timestamp, nullable boolean default false, cacheable boolean default true,
  distinct_flag boolean default false, slave boolean default false, mastername varchar(100), arrayseparator char(1) default ',',
  external_source boolean default false, external_inmem_query varchar(1000), external_nonmem_query varchar(1000),
  external_datasource varchar(100), auto_refresh boolean default false, auto_refresh_period varchar(20));
create table parameterlevel (id int primary key, leveltype varchar(10), parameter_id_in int, parameter_id_out int, orderno int,
  code varchar(100), type varchar(20), levelcreator varchar(100), property varchar(255), matcher varchar(30),
  reverse_matcher boolean default false, union_flag boolean default false, array_ boolean default false, external boolean default false);
create table parameterentry (id int primary key, parameter_id int, level1 varchar(255), level2 varchar(255), level3 varchar(255),
  level4 varchar(255), level5 varchar(255), level6 varchar(255), level7 varchar(255), level8 varchar(4000));
create table functionimpl (id int primary key, args varchar(255), body varchar(4000));
create table function (id int primary key, name varchar(100), type varchar(10), head boolean, archive boolean default false,
  worksessionid int default 0, regionversion_id int, lastupdate timestamp default current_timestamp, implementation_id int);
create table functionformalargument (id int primary key, function_id int, name varchar(100), ordercolumn int);

insert into WorkSession values (7, 'OPEN', 'anna', current_timestamp);

-- tariff: rate by age band and product, with a default row; published, and changed in anna's session
insert into parameter (id, name, head) values (1, 'tariff', true);
insert into parameterlevel values (11, 'input', 1, null, 0, 'age', 'integer', null, 'policy.age', 'between', false, false, false, false);
insert into parameterlevel values (12, 'input', 1, null, 1, 'product', 'string', null, 'policy.product', null, false, false, false, false);
insert into parameterlevel values (13, 'output', null, 1, 0, 'rate', 'number', null, null, null, false, false, false, false);
insert into parameterentry (id, parameter_id, level1, level2, level3) values (100, 1, '*', '*', '9.9');
insert into parameterentry (id, parameter_id, level1, level2, level3) values (101, 1, '18;30', 'A', '1.5');
insert into parameterentry (id, parameter_id, level1, level2, level3) values (102, 1, '30;', 'A', '2.0');
insert into parameter (id, name, head, worksessionid) values (2, 'tariff', false, 7);
insert into parameterlevel values (21, 'input', 2, null, 0, 'age', 'integer', null, 'policy.age', 'between', false, false, false, false);
insert into parameterlevel values (22, 'input', 2, null, 1, 'product', 'string', null, 'policy.product', null, false, false, false, false);
insert into parameterlevel values (23, 'output', null, 2, 0, 'rate', 'number', null, null, null, false, false, false, false);
insert into parameterentry (id, parameter_id, level1, level2, level3) values (201, 2, '*', '*', '5.0');

-- strict: not nullable, one row only
insert into parameter (id, name, head) values (3, 'strict', true);
insert into parameterlevel values (31, 'input', 3, null, 0, 'code', 'string', null, 'code', null, false, false, false, false);
insert into parameterlevel values (32, 'output', null, 3, 0, 'val', 'string', null, null, null, false, false, false, false);
insert into parameterentry (id, parameter_id, level1, level2) values (301, 3, 'X', 'ok');

-- quote: its premium is the result of a function, for the same context
insert into parameter (id, name, head) values (4, 'quote', true);
insert into parameterlevel values (41, 'output', null, 4, 0, 'premium', 'number', null, null, null, false, false, false, false);
insert into parameterentry (id, parameter_id, level1) values (401, 4, '$f premium(100)');

insert into functionimpl values (501, null, 'return base * _num(mpp.get(''tariff'', ctx).getBigDecimal());');
insert into function (id, name, type, head, implementation_id) values (5, 'premium', 'rhino', true, 501);
insert into functionformalargument values (511, 501, 'base', 0);
insert into functionimpl values (601, 'amount', 'amount * 0.9');
insert into function (id, name, type, head, implementation_id) values (6, 'discount', 'groovy', true, 601);

-- regional: published in versions 1 (active) and 2 of region R; carl has chosen version 2
insert into region values (1, 'R', 'P', false);
insert into regionversion values (1, 1, '1', true, false, current_timestamp);
insert into regionversion values (2, 1, '2', false, false, current_timestamp);
insert into userregionversion values (1, 'carl', 2);
insert into parameter (id, name, head, regionversion_id) values (8, 'regional', true, 1);
insert into parameterlevel values (81, 'output', null, 8, 0, 'v', 'string', null, null, null, false, false, false, false);
insert into parameterentry (id, parameter_id, level1) values (801, 8, 'one');
insert into parameter (id, name, head, regionversion_id) values (9, 'regional', true, 2);
insert into parameterlevel values (91, 'output', null, 9, 0, 'v', 'string', null, null, null, false, false, false, false);
insert into parameterentry (id, parameter_id, level1) values (901, 9, 'two');
