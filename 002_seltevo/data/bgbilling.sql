-- Database schema of the server (MariaDB / MySQL dialect) with the rows the start and the
-- first login need. Load into an empty database:
--   mysql -h127.0.0.1 -uroot bgbilling < 002_seltevo/data/bgbilling.sql
-- Tables whose names carry a period or a module id (bgs_query_log_yyyyMM, web_query_log_yyyyMM,
-- payment_register_item_yyyyMM, source_data_yyyyMM, data_log_error_yyyyMM,
-- log_gscript_process_yyyyMM and the like) and sql_patches_history are created by the code.
-- Columns work under the default sql_mode of MariaDB 10.11 (strict): every column an INSERT may
-- leave out has a default, dates the code may leave empty are NULL-able.

SET NAMES utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Users and permissions: user and bgs_* are used by the login and PermitionChecker;
-- user_group* / user_user_access / user_module_action are the older permission editor's tables.
-- ---------------------------------------------------------------------------------------------

-- pswd holds Utils.getDigest(password) (MD5 as 32 lower-case hex digits); status 0 = active.
-- cgr/cgr_mode/pids/contract_pid/contract_cid: contract-group mask and mode, parameter ids
-- the user may not edit, contract restriction (parameter id and value), as on bgs_group.
CREATE TABLE `user` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`login` VARCHAR(100) DEFAULT '',
	`name` VARCHAR(255) DEFAULT '',
	`descr` VARCHAR(255) DEFAULT '',
	`pswd` VARCHAR(64) DEFAULT '',
	`dt` DATETIME DEFAULT NULL,
	`laf` VARCHAR(255) DEFAULT '',
	`email` VARCHAR(255) DEFAULT '',
	`status` INT NOT NULL DEFAULT 0,
	`config` TEXT DEFAULT '',
	`cgr` BIGINT NOT NULL DEFAULT 0,
	`cgr_mode` INT NOT NULL DEFAULT 0,
	`pids` TEXT DEFAULT '',
	`contract_pid` INT NOT NULL DEFAULT 0,
	`contract_cid` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `login` (`login`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `bgs_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`comment` VARCHAR(255) DEFAULT '',
	`cgr` BIGINT NOT NULL DEFAULT 0,
	`cgr_mode` INT NOT NULL DEFAULT 0,
	`pids` TEXT DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- mid: "0" = kernel, "p<id>" = plugin, otherwise a module id.
CREATE TABLE `bgs_group_action` (
	`gid` INT NOT NULL,
	`mid` VARCHAR(20) NOT NULL DEFAULT '',
	`aid` INT NOT NULL DEFAULT 0,
	KEY `gid` (`gid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `bgs_user_action` (
	`uid` INT NOT NULL,
	`mid` VARCHAR(20) NOT NULL DEFAULT '',
	`aid` INT NOT NULL DEFAULT 0,
	KEY `uid` (`uid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `bgs_user_group` (
	`uid` INT NOT NULL,
	`gid` INT NOT NULL,
	KEY `uid` (`uid`),
	KEY `gid` (`gid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type 1 = kernel action, 2 = module action; module = installed_modules.name.
CREATE TABLE `user_module_action` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`description` VARCHAR(255) DEFAULT '',
	`module` VARCHAR(100) DEFAULT '',
	`action` VARCHAR(100) DEFAULT '',
	`type` INT NOT NULL DEFAULT 1,
	PRIMARY KEY (`id`),
	KEY `module` (`module`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `user_group` (
	`gr_code` INT NOT NULL AUTO_INCREMENT,
	`gr_name` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`gr_code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Written as VALUES(gr_code, ma_id): keep the column order.
CREATE TABLE `user_group_access` (
	`gr_code` INT NOT NULL,
	`ma_id` INT NOT NULL,
	KEY `gr_code` (`gr_code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `user_group_entry` (
	`gr_code` INT NOT NULL,
	`parent_gr_code` INT NOT NULL DEFAULT 0,
	KEY `gr_code` (`gr_code`),
	KEY `parent_gr_code` (`parent_gr_code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Written as VALUES(user_id, gr_code): keep the column order.
CREATE TABLE `user_group_member` (
	`user_id` INT NOT NULL,
	`gr_code` INT NOT NULL,
	KEY `user_id` (`user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Written as VALUES(user_id, ma_id): keep the column order.
CREATE TABLE `user_user_access` (
	`user_id` INT NOT NULL,
	`ma_id` INT NOT NULL,
	KEY `user_id` (`user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Contracts
-- ---------------------------------------------------------------------------------------------

-- gr: contract-group bit mask (bit n = contract_group.id n); date2 NULL = open; mode 1 debit,
-- 0 credit; fc 0 person, 1 company; scid 0 independent, -1 super contract, >0 parent contract;
-- pgid parameter group (0 = all); pfid firm; closesumma credit limit.
CREATE TABLE `contract` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(150) DEFAULT '',
	`comment` VARCHAR(255) DEFAULT '',
	`gr` BIGINT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`del` TINYINT NOT NULL DEFAULT 0,
	`fc` INT NOT NULL DEFAULT 0,
	`mode` INT NOT NULL DEFAULT 1,
	`scid` INT NOT NULL DEFAULT 0,
	`sub_mode` INT NOT NULL DEFAULT 0,
	`sub_list` TEXT DEFAULT '',
	`pgid` INT NOT NULL DEFAULT 0,
	`pfid` INT NOT NULL DEFAULT 0,
	`pswd` VARCHAR(100) DEFAULT '',
	`status` INT NOT NULL DEFAULT 0,
	`status_date` DATE DEFAULT NULL,
	`title_pattern_id` INT NOT NULL DEFAULT 0,
	`closesumma` DECIMAL(14,2) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `title` (`title`),
	KEY `scid` (`scid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- id is a bit position 0..63 in contract.gr, news.gr and tariff_plan.gr. The code only UPDATEs
-- rows, so all 64 slots are seeded below.
CREATE TABLE `contract_group` (
	`id` INT NOT NULL,
	`title` VARCHAR(150) DEFAULT '',
	`enable` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_status` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`status` INT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The last balance month per contract.
CREATE TABLE `contract_status_balance_dump` (
	`cid` INT NOT NULL,
	`yy` INT NOT NULL DEFAULT 0,
	`mm` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Memos of contracts: uid author (0 - system), dt last change, visibled 1 - shown to the subscriber.
CREATE TABLE `contract_comment` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`uid` INT NOT NULL DEFAULT 0,
	`subject` VARCHAR(255) DEFAULT '',
	`comment` TEXT,
	`dt` DATETIME DEFAULT NULL,
	`visibled` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_comment_patterns` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`pat` TEXT DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A contract pattern. Lists are comma separated: tariff "tpid" or "tpid:pos", tgid tariff groups,
-- script scripts, module_list module ids. gr group mask, mode 1 debit / 0 credit, fc 0 person /
-- 1 company, dtl lifetime in days (0 - unlimited), name_pattern title mask, title_pattern_id
-- comment pattern, data the modules' settings and the objects as XML (<data>...</data>).
CREATE TABLE `contract_pattern` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`closesumma` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`tariff` TEXT DEFAULT '',
	`gr` BIGINT NOT NULL DEFAULT 0,
	`mode` INT NOT NULL DEFAULT 1,
	`pgid` INT NOT NULL DEFAULT 0,
	`pfid` INT NOT NULL DEFAULT 0,
	`fc` INT NOT NULL DEFAULT 0,
	`dtl` INT NOT NULL DEFAULT 0,
	`tgid` TEXT DEFAULT '',
	`script` TEXT DEFAULT '',
	`name_pattern` VARCHAR(255) DEFAULT '',
	`title_pattern_id` INT NOT NULL DEFAULT 0,
	`module_list` TEXT DEFAULT '',
	`status` INT NOT NULL DEFAULT 0,
	`data` LONGTEXT,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pid = contract_pattern.id.
CREATE TABLE `contract_pattern_services` (
	`pid` INT NOT NULL,
	`sid` INT NOT NULL DEFAULT 0,
	KEY `pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_module` (
	`cid` INT NOT NULL,
	`mid` INT NOT NULL,
	PRIMARY KEY (`cid`, `mid`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Settings (key=value) of a contract for a module; shown by ContractModuleConfigService.
CREATE TABLE `contract_module_config` (
	`cid` INT NOT NULL,
	`mid` INT NOT NULL,
	`key` VARCHAR(255) NOT NULL,
	`value` TEXT,
	PRIMARY KEY (`cid`, `mid`, `key`),
	KEY `mid_key` (`mid`, `key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_service` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`sid` INT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`),
	KEY `sid` (`sid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Rules of CleanerContract: time in months, gr a contract-group mask.
CREATE TABLE `contract_delete_time` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(255) DEFAULT '',
	`time` INT NOT NULL DEFAULT 0,
	`gr` BIGINT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_delete_money` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(255) DEFAULT '',
	`time` INT NOT NULL DEFAULT 0,
	`gr` BIGINT NOT NULL DEFAULT 0,
	`money` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A temporary limit change: value is the delta, dt the day it ends.
CREATE TABLE `contract_limit_period` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`uid` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	`dt` DATE DEFAULT NULL,
	`value` DECIMAL(14,2) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`),
	KEY `dt` (`dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_limit_manage_mode` (
	`cid` INT NOT NULL,
	`mode` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Lowerings of the limit by the subscriber (LimitManager): summa for date1..date2;
-- status 0 not paid back, 1 partly, 2 paid back, 3 overdue.
CREATE TABLE `contract_limit_user_move` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`summa` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`date1` DATE NOT NULL,
	`date2` DATE DEFAULT NULL,
	`status` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid_date1` (`cid`, `date1`),
	KEY `status` (`status`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Web logons of contracts (LogonManager).
CREATE TABLE `contract_logon_last` (
	`cid` INT NOT NULL,
	`dt` DATETIME DEFAULT NULL,
	`n` INT NOT NULL DEFAULT 0,
	`ip` VARCHAR(50) DEFAULT '',
	PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_logon_ok` (
	`cid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME DEFAULT NULL,
	`ip` VARCHAR(50) DEFAULT '',
	`session_id` VARCHAR(100) DEFAULT '',
	`user` VARCHAR(100) DEFAULT '',
	KEY `cid_dt` (`cid`, `dt`),
	KEY `dt` (`dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_logon_error` (
	`cid` INT NOT NULL DEFAULT 0,
	`login` VARCHAR(150) DEFAULT '',
	`dt` DATETIME DEFAULT NULL,
	`ip` VARCHAR(50) DEFAULT '',
	`error_code` INT NOT NULL DEFAULT 0,
	`request_data` TEXT DEFAULT '',
	KEY `cid_dt` (`cid`, `dt`),
	KEY `dt` (`dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One-time passwords of the web password recovery; contract is the login they were issued for.
CREATE TABLE `contract_password_once` (
	`contract` VARCHAR(150) NOT NULL DEFAULT '',
	`pswd` VARCHAR(100) DEFAULT '',
	`expire` DATETIME DEFAULT NULL,
	KEY `contract` (`contract`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `web_request_limit` (
	`cid` INT NOT NULL,
	`lim` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `web_request_count` (
	`cid` INT NOT NULL,
	`date` DATE DEFAULT NULL,
	`count` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `firm` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Contract parameters. pt: 1 text, 2 address, 3 e-mail, 4 contract service, 5 flag, 6 date,
-- 7 list, 8 contract, 9 phone. Values are kept one table per type, keyed by (cid, pid).
-- ---------------------------------------------------------------------------------------------

-- sort: the order (MoveUp/MoveDown swap it, so it is positive and unique); script: checks a new
-- text value (ActionUpdateParameterType1).
CREATE TABLE `contract_parameters_pref` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`pt` INT NOT NULL DEFAULT 1,
	`title` VARCHAR(255) DEFAULT '',
	`sort` INT NOT NULL DEFAULT 0,
	`history` TINYINT NOT NULL DEFAULT 0,
	`script` TEXT,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_parameter_group_name` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- No id or title columns here: ActionServiceList selects unqualified id, title from a join of
-- this table with contract_parameters_pref.
CREATE TABLE `contract_parameter_group` (
	`gid` INT NOT NULL,
	`pid` INT NOT NULL,
	PRIMARY KEY (`gid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_parameter_type_1` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`val` TEXT DEFAULT '',
	PRIMARY KEY (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- hid = address_house.id; address is the formatted address.
CREATE TABLE `contract_parameter_type_2` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`hid` INT NOT NULL DEFAULT 0,
	`flat` VARCHAR(20) DEFAULT '',
	`room` VARCHAR(20) DEFAULT '',
	`pod` INT NOT NULL DEFAULT 0,
	`floor` INT NOT NULL DEFAULT 0,
	`comment` VARCHAR(255) DEFAULT '',
	`address` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`cid`, `pid`),
	KEY `hid` (`hid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- email: one address a line.
CREATE TABLE `contract_parameter_type_3` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`pid` INT NOT NULL DEFAULT 0,
	`email` TEXT DEFAULT '',
	`name` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- eid = contract_parameter_type_3.id, mailid = mail_list.id (0 = all lists).
CREATE TABLE `contract_parameter_type_3_mail` (
	`eid` INT NOT NULL,
	`mailid` INT NOT NULL DEFAULT 0,
	KEY `eid` (`eid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Written as VALUES(cid, pid, val1, val2): keep the column order. val1 = address parameter id,
-- val2 = contract_parameter_type_4_directory.id.
CREATE TABLE `contract_parameter_type_4` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`val1` INT NOT NULL DEFAULT 0,
	`val2` INT NOT NULL DEFAULT 0,
	KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_parameter_type_4_directory` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_parameter_type_5` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`val` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_parameter_type_6` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`val` DATE DEFAULT NULL,
	PRIMARY KEY (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- val = contract_parameter_type_7_values.id.
CREATE TABLE `contract_parameter_type_7` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`val` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_parameter_type_7_values` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`pid` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Type "contract": val is a contract id (also used for the users' contract restriction).
CREATE TABLE `contract_parameter_type_8` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`val` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`, `pid`),
	KEY `pid_val` (`pid`, `val`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_parameter_type_phone` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`value` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One row per phone number of a phone parameter.
CREATE TABLE `contract_parameter_type_phone_item` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`pos` INT NOT NULL DEFAULT 0,
	`phone` VARCHAR(50) DEFAULT '',
	`format` VARCHAR(50) DEFAULT '',
	`comment` VARCHAR(255) DEFAULT '',
	KEY `cid_pid` (`cid`, `pid`),
	KEY `phone` (`phone`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Changes of the parameters whose contract_parameters_pref.history is on: value as text, NULL when
-- the value was removed; uid = user.id (0 - system, -1 - the customer).
CREATE TABLE `contract_parameter_log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`pt` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	`pid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME DEFAULT NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`value` TEXT,
	PRIMARY KEY (`id`),
	KEY `cid_pid` (`cid`, `pid`),
	KEY `pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Address directory. Id 0 means "not set"; the lists skip id 0.
-- ---------------------------------------------------------------------------------------------

CREATE TABLE `address_city` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(150) DEFAULT '',
	`pos` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `address_area` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(150) DEFAULT '',
	`cityid` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cityid` (`cityid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- p_index: postcode.
CREATE TABLE `address_street` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(150) DEFAULT '',
	`p_index` VARCHAR(20) DEFAULT '',
	`cityid` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cityid` (`cityid`),
	KEY `title` (`title`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- gid = register_group.id.
CREATE TABLE `address_quarter` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(150) DEFAULT '',
	`cityid` INT NOT NULL DEFAULT 0,
	`gid` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cityid` (`cityid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- house: number, frac: the rest ("/2", "a"), amount: number of flats, pod_diapazon: entrances.
CREATE TABLE `address_house` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`areaid` INT NOT NULL DEFAULT 0,
	`quarterid` INT NOT NULL DEFAULT 0,
	`streetid` INT NOT NULL DEFAULT 0,
	`house` INT NOT NULL DEFAULT 0,
	`frac` VARCHAR(30) DEFAULT '',
	`box_index` VARCHAR(20) DEFAULT '',
	`amount` INT NOT NULL DEFAULT 0,
	`comment` VARCHAR(255) DEFAULT '',
	`dt` DATE DEFAULT NULL,
	`pod_diapazon` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `streetid_house` (`streetid`, `house`),
	KEY `areaid` (`areaid`),
	KEY `quarterid` (`quarterid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Read only when the setting "ufanet" is on.
CREATE TABLE `register_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Balance, payments, charges
-- ---------------------------------------------------------------------------------------------

-- Per month: summa1 opening balance, summa2 income, summa3 accounted usage, summa4 expense;
-- closing balance = summa1 + summa2 - summa3 - summa4.
CREATE TABLE `contract_balance` (
	`cid` INT NOT NULL,
	`yy` INT NOT NULL,
	`mm` INT NOT NULL,
	`summa1` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`summa2` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`summa3` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`summa4` DECIMAL(14,2) NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`, `yy`, `mm`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Usage accounted per service and month (read with ROUND(summa,2)).
CREATE TABLE `contract_account` (
	`cid` INT NOT NULL,
	`yy` INT NOT NULL,
	`mm` INT NOT NULL,
	`sid` INT NOT NULL,
	`summa` DECIMAL(15,5) NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`, `yy`, `mm`, `sid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pt = contract_charge_types.id.
CREATE TABLE `contract_charge` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`pt` INT NOT NULL DEFAULT 0,
	`dt` DATE DEFAULT NULL,
	`summa` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`comment` VARCHAR(255) DEFAULT '',
	`uid` INT NOT NULL DEFAULT 0,
	`time_change` DATETIME DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `cid_dt` (`cid`, `dt`),
	KEY `dt` (`dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pt = contract_payment_types.id.
CREATE TABLE `contract_payment` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`pt` INT NOT NULL DEFAULT 0,
	`dt` DATE DEFAULT NULL,
	`summa` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`comment` VARCHAR(255) DEFAULT '',
	`uid` INT NOT NULL DEFAULT 0,
	`time_change` DATETIME DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `cid_dt` (`cid`, `dt`),
	KEY `dt` (`dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Type trees: type 0 = item, 1 = folder; up = parent (0 = root); flag = editable.
CREATE TABLE `contract_charge_types` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`flag` INT NOT NULL DEFAULT 0,
	`type` INT NOT NULL DEFAULT 0,
	`up` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `up` (`up`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_payment_types` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`flag` INT NOT NULL DEFAULT 0,
	`type` INT NOT NULL DEFAULT 0,
	`up` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `up` (`up`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Tariffs
-- ---------------------------------------------------------------------------------------------

-- actual: plan in use; gr: contract-group mask; face: person/company; pattern: title mask.
CREATE TABLE `tariff_plan` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`actual` TINYINT NOT NULL DEFAULT 0,
	`gr` BIGINT NOT NULL DEFAULT 0,
	`face` INT NOT NULL DEFAULT 0,
	`pattern` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `tariff_tree` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parent_tree` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- No id column: ActionBase.getTariffPlan uses an unqualified id in a join with tariff_plan.
CREATE TABLE `tariff_tree_link` (
	`tpid` INT NOT NULL,
	`tree_id` INT NOT NULL,
	KEY `tpid` (`tpid`),
	KEY `tree_id` (`tree_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One module's part of a tariff tree; lm: last change in milliseconds; data: the tree as XML.
CREATE TABLE `module_tariff_tree` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL DEFAULT 0,
	`tree_id` INT NOT NULL DEFAULT 0,
	`parent_tree` INT NOT NULL DEFAULT 0,
	`lm` BIGINT NOT NULL DEFAULT 0,
	`data` LONGTEXT,
	PRIMARY KEY (`id`),
	KEY `tree_id` (`tree_id`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- parent_node 0 = root of module tree mtree_id.
CREATE TABLE `mtree_node` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parent_node` INT NOT NULL DEFAULT 0,
	`mtree_id` INT NOT NULL DEFAULT 0,
	`type` VARCHAR(100) DEFAULT '',
	`data` LONGTEXT,
	`pos` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `mtree_id` (`mtree_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- No title column (an unqualified title is selected in a join with tariff_plan).
-- emid/eid: entity binding, 0/0 = the contract itself.
CREATE TABLE `contract_tariff` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`tpid` INT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT '',
	`pos` INT NOT NULL DEFAULT 0,
	`emid` INT NOT NULL DEFAULT 0,
	`eid` INT NOT NULL DEFAULT 0,
	`replaced_from` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`),
	KEY `tpid` (`tpid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- tgid: the tariff group.
CREATE TABLE `contract_tariff_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`tgid` INT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Personal tariff trees of contracts.
CREATE TABLE `contract_tree_link` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`tree_id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) DEFAULT '',
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`pos` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`),
	KEY `tree_id` (`tree_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tariff options (TariffOptionManager). tariff_ids: comma list of tariff_plan.id ('' - any plan);
-- contract_groups: contract-group mask (0 - any group); depends / incompatible: comma lists of
-- tariff_option.id; hide_for_web_groups: mask of groups the option is hidden from in the web
-- statistics, hide_for_web_groups_mode 0 - the contract is in any of them, 1 - in all of them.
CREATE TABLE `tariff_option` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`tariff_ids` VARCHAR(2000) NOT NULL DEFAULT '',
	`contract_groups` BIGINT NOT NULL DEFAULT 0,
	`depends` VARCHAR(2000) NOT NULL DEFAULT '',
	`incompatible` VARCHAR(2000) NOT NULL DEFAULT '',
	`hide_for_web` TINYINT(1) NOT NULL DEFAULT 0,
	`hide_for_web_groups` BIGINT NOT NULL DEFAULT 0,
	`hide_for_web_groups_mode` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Activation modes of an option, valid date1..date2 (NULL - open). period_col periods of kind
-- period_mode (see TariffOptionActivateMode.getPeriodModeTitle; period_col 0 - until deactivated);
-- deactivation_mode 0 at once, 4 end of hour, 1 day, 2 week, 3 month; reactivation_mode 1 - allowed;
-- charge_type_id = contract_charge_types.id, charged charge_summa on activation.
CREATE TABLE `tariff_option_activate_mode` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`option_id` INT NOT NULL DEFAULT 0,
	`period_mode` INT NOT NULL DEFAULT 1,
	`period_col` INT NOT NULL DEFAULT 0,
	`deactivation_mode` INT NOT NULL DEFAULT 0,
	`reactivation_mode` INT NOT NULL DEFAULT 0,
	`charge_type_id` INT NOT NULL DEFAULT 0,
	`charge_summa` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `option_id` (`option_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Options activated on contracts: active time_from..time_to (NULL - until deactivated);
-- deactivated_time - when the deactivation was asked for; mode_id = tariff_option_activate_mode.id;
-- charge_id = contract_charge.id of the activation charge summa (0 - none); uid who activated.
CREATE TABLE `contract_tariff_option` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`option_id` INT NOT NULL DEFAULT 0,
	`mode_id` INT NOT NULL DEFAULT 0,
	`time_from` DATETIME DEFAULT NULL,
	`time_to` DATETIME DEFAULT NULL,
	`deactivated_time` DATETIME DEFAULT NULL,
	`charge_id` INT NOT NULL DEFAULT 0,
	`summa` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`uid` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`),
	KEY `option_id` (`option_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tariff groups: plans a contract may move between by itself. tm: change allowed from 1 any day,
-- 2 Mondays, 3 the 1st of a month, 4 tomorrow on; pos: position of the new plan binding;
-- days_forward: days ahead change dates are offered; tariff_list: the plans as
-- "tpid:date1:date2" joined with ';' (dates dd.MM.yyyy, empty = open).
CREATE TABLE `tariff_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`tm` INT NOT NULL DEFAULT 1,
	`pos` INT NOT NULL DEFAULT 0,
	`days_forward` INT NOT NULL DEFAULT 0,
	`tariff_list` TEXT,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Time types of tariffs; data: the periods separated by '#'.
CREATE TABLE `time_type` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`data` TEXT,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Voice tariffs of module instance mid: call directions, geographic codes (dialing prefix ->
-- direction, optional start/end levels) and zone maps (prefix -> zone number; a code without a
-- row takes the zone of its nearest shorter prefix).
CREATE TABLE `voice_dest` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `voice_code` (
	`mid` INT NOT NULL,
	`code` VARCHAR(30) NOT NULL,
	`dest_id` INT NOT NULL DEFAULT 0,
	`level_start` INT NULL,
	`level_end` INT NULL,
	PRIMARY KEY (`mid`, `code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `voice_zone_map` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `voice_zone_map_item` (
	`map_id` INT NOT NULL,
	`code` VARCHAR(30) NOT NULL,
	`zone` INT NOT NULL,
	PRIMARY KEY (`map_id`, `code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Call cost maps of phone module instance mid: cost of a call by number prefix (code).
CREATE TABLE `phone_cost_map` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `phone_cost_map_item` (
	`map_id` INT NOT NULL,
	`code` VARCHAR(30) NOT NULL,
	`cost` DECIMAL(12,5) NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`destination` VARCHAR(255) NULL,
	PRIMARY KEY (`map_id`, `code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Modules, services, settings
-- ---------------------------------------------------------------------------------------------

-- Installed modules and plugins: type 'module' or 'plugin'; pack_server is the Java package
-- whose /<package as path>/module.xml is read at start; for plugins id is the plugin id.
CREATE TABLE `installed_modules` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(100) NOT NULL DEFAULT '',
	`title` VARCHAR(255) DEFAULT '',
	`version` VARCHAR(50) DEFAULT '',
	`pack_server` VARCHAR(255) DEFAULT NULL,
	`pack_client` VARCHAR(255) DEFAULT '',
	`type` VARCHAR(20) NOT NULL DEFAULT 'module',
	`client_zip` LONGBLOB,
	`init` LONGBLOB,
	`uninstall` LONGBLOB,
	`enabled` TINYINT(1) NOT NULL DEFAULT 1,
	PRIMARY KEY (`id`),
	UNIQUE KEY `name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Module instances: id is the "mid" everywhere, name = installed_modules.name.
CREATE TABLE `module` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`name` VARCHAR(100) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Module configurations (key=value lines); the row with active=1 is the one in use.
CREATE TABLE `module_config` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME DEFAULT NULL,
	`title` VARCHAR(255) DEFAULT '',
	`uid` INT NOT NULL DEFAULT 0,
	`config` LONGTEXT,
	`active` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Extra databases of a cluster and the module tables (name prefixes) placed in them for periods
-- (admin.clusterdb actions); pswd is kept as typed.
CREATE TABLE `cluster_db` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`url` VARCHAR(255) DEFAULT '',
	`user` VARCHAR(100) DEFAULT '',
	`pswd` VARCHAR(100) DEFAULT '',
	`comment` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `cluster_table` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL DEFAULT 0,
	`prefix` VARCHAR(100) DEFAULT '',
	`db_id` INT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `service` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`mid` INT NOT NULL DEFAULT 0,
	`isusing` TINYINT(1) NOT NULL DEFAULT 1,
	PRIMARY KEY (`id`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pid = installed_modules.id of a plugin.
CREATE TABLE `plugin_config` (
	`pid` INT NOT NULL,
	`config` LONGTEXT,
	PRIMARY KEY (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Server values; row 20 is the installer's "restart required" mark, removed at start.
CREATE TABLE `setup` (
	`id` INT NOT NULL,
	`value` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Contract objects and entities
-- ---------------------------------------------------------------------------------------------

-- type_id = object_type.id; pos orders the objects of a contract.
CREATE TABLE `object` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`type_id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) DEFAULT '',
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`pos` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Object types: name_macros is the title template of new objects ("${type} ${text:3}"), mids a
-- comma list of module.id serving the type's objects; hidden types are not offered for new objects.
CREATE TABLE `object_type` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`name_macros` VARCHAR(255) NOT NULL DEFAULT '',
	`mids` VARCHAR(255) NOT NULL DEFAULT '',
	`comment` VARCHAR(255) NOT NULL DEFAULT '',
	`hidden` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Object parameters: type 1 text, 2 list, 3 date, 4 address, 5 flag (kept in
-- object_param_value_text as 1/0); history 1 = changes are logged in object_param_value_log.
CREATE TABLE `object_param` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`type` TINYINT NOT NULL DEFAULT 1,
	`comment` VARCHAR(255) NOT NULL DEFAULT '',
	`history` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Parameters of each object type; pos gives their order.
CREATE TABLE `object_type_param` (
	`type_id` INT NOT NULL,
	`param_id` INT NOT NULL,
	`pos` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`type_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Values of list parameters (object_param_value_list.value = id).
CREATE TABLE `object_param_list_value` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`param_id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `param_id` (`param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Value history of parameters with history on: value as shown to the user, NULL = removed.
CREATE TABLE `object_param_value_log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`object_id` INT NOT NULL,
	`param_id` INT NOT NULL,
	`dt` DATETIME NOT NULL,
	`user_id` INT NOT NULL DEFAULT 0,
	`value` TEXT DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `object_param` (`object_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `object_param_value_text` (
	`object_id` INT NOT NULL,
	`param_id` INT NOT NULL,
	`value` TEXT DEFAULT '',
	KEY `object_param` (`object_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `object_param_value_list` (
	`object_id` INT NOT NULL,
	`param_id` INT NOT NULL,
	`value` INT NOT NULL DEFAULT 0,
	KEY `object_param` (`object_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `object_param_value_date` (
	`object_id` INT NOT NULL,
	`param_id` INT NOT NULL,
	`value` DATE DEFAULT NULL,
	KEY `object_param` (`object_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `object_param_value_address` (
	`object_id` INT NOT NULL,
	`param_id` INT NOT NULL,
	`hid` INT NOT NULL DEFAULT 0,
	`pod` INT NOT NULL DEFAULT 0,
	`floor` INT NOT NULL DEFAULT 0,
	`flat` VARCHAR(20) DEFAULT '',
	`room` VARCHAR(20) DEFAULT '',
	`comment` VARCHAR(255) DEFAULT '',
	`address` VARCHAR(255) DEFAULT '',
	KEY `object_param` (`object_id`, `param_id`),
	KEY `hid` (`hid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `entity` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`entitySpecId` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `entity_attr_text` (
	`entityId` INT NOT NULL,
	`entitySpecAttrId` INT NOT NULL,
	`value` TEXT DEFAULT '',
	PRIMARY KEY (`entityId`, `entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `entity_attr_int` (
	`entityId` INT NOT NULL,
	`entitySpecAttrId` INT NOT NULL,
	`value` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`entityId`, `entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- value = entity_spec_attr_list.id.
CREATE TABLE `entity_attr_list` (
	`entityId` INT NOT NULL,
	`entitySpecAttrId` INT NOT NULL,
	`value` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`entityId`, `entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `entity_attr_date` (
	`entityId` INT NOT NULL,
	`entitySpecAttrId` INT NOT NULL,
	`value` DATE DEFAULT NULL,
	PRIMARY KEY (`entityId`, `entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- value = address_house.id.
CREATE TABLE `entity_attr_house` (
	`entityId` INT NOT NULL,
	`entitySpecAttrId` INT NOT NULL,
	`value` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`entityId`, `entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `entity_attr_address` (
	`entityId` INT NOT NULL,
	`entitySpecAttrId` INT NOT NULL,
	`houseId` INT NOT NULL DEFAULT 0,
	`pod` INT NOT NULL DEFAULT 0,
	`floor` INT NOT NULL DEFAULT 0,
	`flat` VARCHAR(20) DEFAULT '',
	`room` VARCHAR(20) DEFAULT '',
	`comment` VARCHAR(255) DEFAULT '',
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`entityId`, `entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Items of list attributes (EntitySpecAttrListItemDao); entitySpecAttrId = entity_spec_attr.id.
CREATE TABLE `entity_spec_attr_list` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`entitySpecAttrId` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `entitySpecAttrId` (`entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Entity specs (EntitySpecDao).
CREATE TABLE `entity_spec` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`comment` TEXT,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Spec attributes (EntitySpecAttrDao); type: 1 text, 2 int, 3 list, 4 date, 5 house, 6 address.
CREATE TABLE `entity_spec_attr` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`type` INT NOT NULL DEFAULT 1,
	`comment` TEXT,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The attributes of each spec, in order pos (from 0).
CREATE TABLE `entity_spec_attr_link` (
	`entitySpecId` INT NOT NULL,
	`entitySpecAttrId` INT NOT NULL,
	`pos` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`entitySpecId`, `entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Scripts and news
-- ---------------------------------------------------------------------------------------------

CREATE TABLE `script` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `contract_script` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`script_id` INT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- change_time is never written by the code but read back after each save.
CREATE TABLE `global_script` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`script` LONGTEXT,
	`user_id` INT NOT NULL DEFAULT 0,
	`change_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Event functions of the scripts (script_id 0 - global event functions); event_types: the
-- event type keys "mid_id" of script_event_type, comma separated.
CREATE TABLE `script_function` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`script_id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`script` LONGTEXT,
	`event_types` VARCHAR(2000) NOT NULL DEFAULT '',
	`user_id` INT NOT NULL DEFAULT 0,
	`change_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `script_id` (`script_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Shared code of the scripts under a unique name.
CREATE TABLE `script_library` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(100) NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`script` LONGTEXT,
	`user_id` INT NOT NULL DEFAULT 0,
	`change_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	UNIQUE KEY `name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- gr: contract-group mask of the readers; txt: text or <data> XML.
CREATE TABLE `news` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`dt` DATE DEFAULT NULL,
	`title` VARCHAR(255) DEFAULT '',
	`txt` TEXT DEFAULT '',
	`gr` BIGINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `dt` (`dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Mail lists and dispatches
-- ---------------------------------------------------------------------------------------------

-- Tree as the payment/charge types: type 0 item, 1 folder, up parent.
CREATE TABLE `mail_list` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`flag` INT NOT NULL DEFAULT 0,
	`type` INT NOT NULL DEFAULT 0,
	`up` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `up` (`up`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- id is given by the code (max(id)+1), not AUTO_INCREMENT.
CREATE TABLE `mail_list_message` (
	`id` INT NOT NULL,
	`subject` VARCHAR(255) DEFAULT '',
	`text` TEXT DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- id = mail_list_message.id, eid = mail_list.id (0 = all lists).
CREATE TABLE `mail_temp` (
	`id` INT NOT NULL,
	`eid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME DEFAULT NULL,
	KEY `id` (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type = user_dispatch_reference.id; status 1 active, 0 locked; mails one a line.
CREATE TABLE `user_dispatch` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`mails` TEXT DEFAULT '',
	`type` INT NOT NULL DEFAULT 0,
	`params` TEXT DEFAULT '',
	`title` VARCHAR(255) DEFAULT '',
	`status` INT NOT NULL DEFAULT 1,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`),
	KEY `type` (`type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Dispatch types; mid 0 = kernel types.
CREATE TABLE `user_dispatch_reference` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL DEFAULT 0,
	`module` VARCHAR(100) DEFAULT '',
	`class_name` VARCHAR(255) DEFAULT '',
	`client_class_name` VARCHAR(255) DEFAULT '',
	`web_action` VARCHAR(255) DEFAULT '',
	`title` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Logs. log_login_pswd, log_contract_mode, log_contract_face and log_contract_pswd are written
-- with positional VALUES(...): keep the column order.
-- ---------------------------------------------------------------------------------------------

-- VALUES(NOW(), user, module id, account id).
CREATE TABLE `log_login_pswd` (
	`dt` DATETIME DEFAULT NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`mid` INT NOT NULL DEFAULT 0,
	`lid` INT NOT NULL DEFAULT 0,
	KEY `mid_lid` (`mid`, `lid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- VALUES(now(), user, mode, cid).
CREATE TABLE `log_contract_mode` (
	`dt` DATETIME DEFAULT NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`value` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- VALUES(now(), user, face, cid).
CREATE TABLE `log_contract_face` (
	`dt` DATETIME DEFAULT NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`value` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- VALUES(now(), user, cid); uid -1 = the customer through the web.
CREATE TABLE `log_contract_pswd` (
	`dt` DATETIME DEFAULT NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `log_contract_limit` (
	`cid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME DEFAULT NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`nvalue` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`comment` VARCHAR(255) DEFAULT '',
	`days` INT NOT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `log_contract_limit_manage_mode` (
	`cid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME DEFAULT NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`mode` INT NOT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Payment registers and data loading
-- ---------------------------------------------------------------------------------------------

-- regtype 1 = charges, otherwise payments; processed 0/1; ptitle: load pattern title.
CREATE TABLE `payment_register` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`date` DATE DEFAULT NULL,
	`title` VARCHAR(255) DEFAULT '',
	`load_time` DATETIME DEFAULT NULL,
	`count` INT NOT NULL DEFAULT 0,
	`errorCount` INT NOT NULL DEFAULT 0,
	`summa` DECIMAL(14,2) NOT NULL DEFAULT 0,
	`processed` TINYINT NOT NULL DEFAULT 0,
	`process_time` DATETIME DEFAULT NULL,
	`load_log` LONGTEXT,
	`ptitle` VARCHAR(255) DEFAULT '',
	`regtype` INT NOT NULL DEFAULT 0,
	`pt` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `date` (`date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- param = source.id; le = last attempt (a new task is due at once); count = attempts left.
CREATE TABLE `task_load` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`dt` DATETIME DEFAULT NULL,
	`param` INT NOT NULL DEFAULT 0,
	`le` DATETIME NOT NULL DEFAULT '2000-01-01 00:00:00',
	`count` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- dt: an hour; param = source.id; start_process_time NULL = not started.
CREATE TABLE `task_proccess` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME DEFAULT NULL,
	`param` INT NOT NULL DEFAULT 0,
	`start_process_time` DATETIME DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `mid_dt_param` (`mid`, `dt`, `param`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- source_type 1 = FTP, 2 = file; host/port/login/pswd: FTP server; path: date pattern
-- (SimpleDateFormat) of one hour's file, e.g. '/var/log/flow/'yyyyMMdd'/'HH'.zip'.
CREATE TABLE `source` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) DEFAULT '',
	`source_type` INT NOT NULL DEFAULT 0,
	`host` VARCHAR(255) NOT NULL DEFAULT '',
	`port` INT NOT NULL DEFAULT 0,
	`login` VARCHAR(100) NOT NULL DEFAULT '',
	`pswd` VARCHAR(100) NOT NULL DEFAULT '',
	`path` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Scheduler, SQL templates, client table layouts
-- ---------------------------------------------------------------------------------------------

-- mm, dm, dw, hh, min: packed bit masks of months, days, week days, hours, minutes;
-- status 1 = runs; class_id = scheduled_class.id.
CREATE TABLE `scheduled_tasks` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mm` BIGINT NOT NULL DEFAULT 0,
	`dm` BIGINT NOT NULL DEFAULT 0,
	`dw` BIGINT NOT NULL DEFAULT 0,
	`hh` BIGINT NOT NULL DEFAULT 0,
	`min` BIGINT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`status` INT NOT NULL DEFAULT 0,
	`class_id` INT NOT NULL DEFAULT 0,
	`prior` INT NOT NULL DEFAULT 0,
	`comment` VARCHAR(255) DEFAULT '',
	`params` TEXT DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- class: Java class name of the task.
CREATE TABLE `scheduled_class` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`class` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The kernel's scheduler tasks offered in the task editor, titled by their own descriptions.
INSERT INTO `scheduled_class` (`id`, `title`, `class`) VALUES
	(1, 'Задача удаления старых договоров', 'seltevo.billing.server.contract.CleanerContract'),
	(2, 'Задача установки статусов договоров', 'seltevo.billing.server.contract.ContractStatusSetter'),
	(3, 'Задача восстановления лимитов', 'seltevo.billing.server.contract.LimitRestorer'),
	(4, 'Задача выполнения глобальных скриптов по таймеру', 'seltevo.billing.server.script.global.bean.GlobalScriptTimer'),
	(5, 'Задача генерации событий по таймеру', 'seltevo.billing.server.script.TimerEventGenerate'),
	(6, 'Задача рассылки писем по спискам рассылки', 'ru.seltevo.bgbilling.kernel.task.server.TaskMailSender'),
	(7, 'Задача отправки подписок', 'ru.seltevo.bgbilling.kernel.task.server.TaskUserDispatchSender'),
	(8, 'Задача отправки сообщений должникам', 'seltevo.billing.server.contract.DebtMailSender'),
	(9, 'Задача загрузки реестров платежей', 'seltevo.billing.server.admin.integration.PaymentLoader');

-- Periodic tasks running now (RunTaskDataManager); task_id = scheduled_tasks.id.
-- Emptied when the scheduler starts.
CREATE TABLE `scheduled_periodic_run` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`task_id` INT NOT NULL DEFAULT 0,
	`description` TEXT,
	`start_time` DATETIME DEFAULT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Queue of one-off tasks (RunTaskDataManager): task = the serialized RunTask;
-- executed 0 waiting, 1 running (start_time set). Rows with executed=1 are deleted when the
-- scheduler starts.
CREATE TABLE `scheduled_task_run` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`description` TEXT,
	`task` LONGBLOB,
	`executed` TINYINT NOT NULL DEFAULT 0,
	`start_time` DATETIME DEFAULT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- user_id -1 = shared template.
CREATE TABLE `sql_template` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) DEFAULT '',
	`text` TEXT DEFAULT '',
	`user_id` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `user_id` (`user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Client table layouts per user.
CREATE TABLE `user_tables` (
	`userId` INT NOT NULL,
	`table_module` VARCHAR(100) NOT NULL DEFAULT '',
	`table_id` VARCHAR(100) NOT NULL DEFAULT '',
	`widths` VARCHAR(1000) DEFAULT '',
	`positions` VARCHAR(1000) DEFAULT '',
	`hiddens` VARCHAR(1000) DEFAULT '',
	PRIMARY KEY (`userId`, `table_module`, `table_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Table headers; user_id 0 = the default layout.
CREATE TABLE `table_pref` (
	`table_id` INT NOT NULL,
	`user_id` INT NOT NULL DEFAULT 0,
	`column_id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) DEFAULT '',
	`w1` INT NOT NULL DEFAULT 0,
	`w2` INT NOT NULL DEFAULT 0,
	`w3` INT NOT NULL DEFAULT 0,
	`class` VARCHAR(255) DEFAULT '',
	`editable` TINYINT NOT NULL DEFAULT 0,
	KEY `table_user` (`table_id`, `user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Server core: menu restrictions, status log, closed periods, event bus, script event types
-- ---------------------------------------------------------------------------------------------

-- Menu items hidden for a user or a group: menu_id is "menu" or "menu.item"; hide 1 = hidden.
CREATE TABLE `bgs_user_menu` (
	`uid` INT NOT NULL,
	`menu_id` VARCHAR(100) NOT NULL,
	`hide` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`uid`, `menu_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `bgs_group_menu` (
	`gid` INT NOT NULL,
	`menu_id` VARCHAR(100) NOT NULL,
	`hide` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`gid`, `menu_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Every status change of a contract; uid 0 = system, -1 = web.
CREATE TABLE `contract_status_log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME DEFAULT NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`status` INT NOT NULL DEFAULT 0,
	`date1` DATE DEFAULT NULL,
	`date2` DATE DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The day up to which a period is closed, per closed-period type.
CREATE TABLE `closed_period` (
	`type_id` INT NOT NULL,
	`dt` DATE NOT NULL,
	PRIMARY KEY (`type_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Serialized events of the billing event bus, read by other processes.
CREATE TABLE `bus_event` (
	`id` BIGINT NOT NULL AUTO_INCREMENT,
	`dt` DATETIME NOT NULL,
	`source` VARCHAR(100) NOT NULL DEFAULT '',
	`data` BLOB NOT NULL,
	PRIMARY KEY (`id`),
	KEY `dt` (`dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Event types a module offers to scripts; mid is the module id as text ("0" = kernel).
-- type: 1 - offered to contract scripts and global event functions, 0 - to global ones only.
CREATE TABLE `script_event_type` (
	`mid` VARCHAR(20) NOT NULL DEFAULT '0',
	`id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) DEFAULT '',
	`type` TINYINT NOT NULL DEFAULT 1,
	PRIMARY KEY (`mid`, `id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The kernel's event types (ids of the Event classes in seltevo.billing.server.script.bean.event).
INSERT INTO `script_event_type` (`mid`, `id`, `title`, `type`) VALUES
	('0', 1, 'Платёж', 1),
	('0', 2, 'Расход', 1),
	('0', 3, 'Событие таймера', 1),
	('0', 4, 'Изменение статуса договора', 1),
	('0', 5, 'Изменение параметра договора', 1),
	('0', 6, 'Перед изменением параметра договора', 1),
	('0', 7, 'Изменение тарифного плана договора', 1),
	('0', 8, 'Удаление тарифного плана договора', 1),
	('0', 9, 'Изменение персонального тарифа', 1),
	('0', 10, 'Удаление персонального тарифа', 1),
	('0', 11, 'Изменение услуги договора', 1),
	('0', 12, 'Перед удалением услуги договора', 1),
	('0', 13, 'Удаление платежа', 1),
	('0', 14, 'Создание договора', 1),
	('0', 15, 'Снижение лимита клиентом', 1),
	('0', 16, 'Добавление объекта договора', 1),
	('0', 17, 'Изменение объекта договора', 1),
	('0', 18, 'Удаление объекта договора', 1),
	('0', 19, 'Перед изменением параметра объекта договора', 1),
	('0', 20, 'Изменение параметра объекта договора', 1),
	('0', 21, 'Перед выполнением действия', 1),
	('0', 22, 'После выполнения действия', 1),
	('0', 23, 'Получение списка дополнительных действий', 1),
	('0', 24, 'Выполнение дополнительного действия', 1),
	('0', 25, 'Получение списка дополнительных действий веб-кабинета', 1),
	('0', 28, 'Отмена смены тарифа клиентом', 1),
	('0', 29, 'Получение дат смены статуса договора', 1),
	('0', 30, 'Получение списка карточек договора', 1),
	('0', 31, 'Договор переоформлен', 1),
	('0', 33, 'Переоформление договора (перенос данных)', 0),
	('0', 34, 'Сообщения клиенту в веб-кабинете', 0),
	('0', 35, 'Перенос объекта на другой договор', 0);

-- ---------------------------------------------------------------------------------------------
-- Rows the start and the first login need
-- ---------------------------------------------------------------------------------------------

-- The superuser: login admin, password admin (MD5 of its Cp1251 bytes); id 1 skips every
-- permission check.
INSERT INTO `user` (`id`, `login`, `name`, `descr`, `pswd`, `dt`, `status`)
VALUES (1, 'admin', 'Администратор', '', '21232f297a57a5a743894a0e4a801fc3', NOW(), 0);

-- client_zip: the module's client archive, here a zip of its version file
-- seltevo/billing/properties/<name>.properties (as the client ships it), read by the update check.
-- The kernel: its module.xml (class-path resource /ru/seltevo/bgbilling/kernel/module.xml) maps
-- the Executer servlet at start.
INSERT INTO `installed_modules` (`name`, `title`, `version`, `pack_server`, `pack_client`, `type`, `enabled`, `client_zip`)
VALUES ('kernel', 'Ядро', '1.0', 'ru.seltevo.bgbilling.kernel', '', 'module', 1,
0x504B03041400000000002022915DD700A16143000000430000002C00000073656C7465766F2F62696C6C696E672F70726F706572746965732F6B65726E656C2E70726F706572746965736E616D653D6B65726E656C0A76657273696F6E3D312E300A6275696C642E6E756D6265723D310A6275696C642E74696D653D31372E31322E323032362030343A31370A504B010214031400000000002022915DD700A16143000000430000002C000000000000000000000080010000000073656C7465766F2F62696C6C696E672F70726F706572746965732F6B65726E656C2E70726F70657274696573504B050600000000010001005A0000008D0000000000);
-- The data loading module (server seltevo.billing.server.load, client services.load).
INSERT INTO `installed_modules` (`name`, `title`, `version`, `pack_server`, `pack_client`, `type`, `enabled`, `client_zip`)
VALUES ('load', 'Загрузка данных', '1.0', 'seltevo.billing.server.load', 'seltevo.billing.module.services.load', 'module', 1,
0x504B03041400000000002022915DEABEF4D241000000410000002A00000073656C7465766F2F62696C6C696E672F70726F706572746965732F6C6F61642E70726F706572746965736E616D653D6C6F61640A76657273696F6E3D312E300A6275696C642E6E756D6265723D310A6275696C642E74696D653D31372E31322E323032362030343A31370A504B010214031400000000002022915DEABEF4D241000000410000002A000000000000000000000080010000000073656C7465766F2F62696C6C696E672F70726F706572746965732F6C6F61642E70726F70657274696573504B0506000000000100010058000000890000000000);
-- The voice module: its client part (configuration tab, tariff tree description) ships with the code.
INSERT INTO `installed_modules` (`name`, `title`, `version`, `pack_server`, `pack_client`, `type`, `enabled`, `client_zip`)
VALUES ('voice', 'Телефония', '1.0', NULL, 'seltevo.billing.module.tariff.voice', 'module', 1,
0x504B03041400000000002022915D8347AE7742000000420000002B00000073656C7465766F2F62696C6C696E672F70726F706572746965732F766F6963652E70726F706572746965736E616D653D766F6963650A76657273696F6E3D312E300A6275696C642E6E756D6265723D310A6275696C642E74696D653D31372E31322E323032362030343A31370A504B010214031400000000002022915D8347AE7742000000420000002B000000000000000000000080010000000073656C7465766F2F62696C6C696E672F70726F706572746965732F766F6963652E70726F70657274696573504B05060000000001000100590000008B0000000000);

-- The 64 contract-group slots (bit positions), all off.
INSERT INTO `contract_group` (`id`, `title`, `enable`) VALUES
(0, '', 0), (1, '', 0), (2, '', 0), (3, '', 0), (4, '', 0), (5, '', 0), (6, '', 0), (7, '', 0),
(8, '', 0), (9, '', 0), (10, '', 0), (11, '', 0), (12, '', 0), (13, '', 0), (14, '', 0), (15, '', 0),
(16, '', 0), (17, '', 0), (18, '', 0), (19, '', 0), (20, '', 0), (21, '', 0), (22, '', 0), (23, '', 0),
(24, '', 0), (25, '', 0), (26, '', 0), (27, '', 0), (28, '', 0), (29, '', 0), (30, '', 0), (31, '', 0),
(32, '', 0), (33, '', 0), (34, '', 0), (35, '', 0), (36, '', 0), (37, '', 0), (38, '', 0), (39, '', 0),
(40, '', 0), (41, '', 0), (42, '', 0), (43, '', 0), (44, '', 0), (45, '', 0), (46, '', 0), (47, '', 0),
(48, '', 0), (49, '', 0), (50, '', 0), (51, '', 0), (52, '', 0), (53, '', 0), (54, '', 0), (55, '', 0),
(56, '', 0), (57, '', 0), (58, '', 0), (59, '', 0), (60, '', 0), (61, '', 0), (62, '', 0), (63, '', 0);

-- The kernel's dispatch type: the contract balance by mail (server DispatchBalance).
INSERT INTO `user_dispatch_reference` (`id`, `mid`, `module`, `class_name`, `client_class_name`, `web_action`, `title`)
VALUES (1, 0, 'contract', 'seltevo.billing.server.contract.bean.DispatchBalance',
'seltevo.billing.module.contract.ContractDispatchBalanceEditor', 'DispatchBalance', 'Баланс');
