-- 福利系统表结构与初始数据（MariaDB）
SET NAMES utf8mb4;

CREATE TABLE sys_union (id VARCHAR(64) PRIMARY KEY, unioncode VARCHAR(64), unionname VARCHAR(255));
CREATE TABLE sys_unit (id VARCHAR(64) PRIMARY KEY, unitcode VARCHAR(64), name VARCHAR(255), unionid VARCHAR(64));
CREATE TABLE sys_dict (id VARCHAR(64) PRIMARY KEY, code VARCHAR(64), name VARCHAR(255), parentId VARCHAR(64), disabled TINYINT(1) DEFAULT 0, location INT);
CREATE TABLE sys_user (
    id VARCHAR(64) PRIMARY KEY, loginname VARCHAR(64) UNIQUE, username VARCHAR(255), password VARCHAR(64),
    unitid VARCHAR(64), unionid VARCHAR(64), personType VARCHAR(64), userState VARCHAR(64), mobile VARCHAR(32),
    member INT, welfareMember INT DEFAULT 0, welfarePayType VARCHAR(64), dqid VARCHAR(64)
);
CREATE TABLE sys_role (id VARCHAR(64) PRIMARY KEY, code VARCHAR(64) UNIQUE, name VARCHAR(255));
CREATE TABLE sys_user_role (userId VARCHAR(64), roleId VARCHAR(64), PRIMARY KEY (userId, roleId));
CREATE TABLE sys_menu (id VARCHAR(64) PRIMARY KEY, name VARCHAR(255), href VARCHAR(255), icon VARCHAR(64), permission VARCHAR(255));
CREATE TABLE sys_role_menu (roleId VARCHAR(64), menuId VARCHAR(64), PRIMARY KEY (roleId, menuId));
CREATE TABLE sys_task (id VARCHAR(64) PRIMARY KEY, name VARCHAR(255), note VARCHAR(255), jobClass VARCHAR(255), cron VARCHAR(64), data TEXT, disabled TINYINT(1));
CREATE TABLE user_history (id VARCHAR(64) PRIMARY KEY, loginname VARCHAR(64), changeType VARCHAR(64), changeTime DATETIME);
CREATE TABLE audit_state (stateId INT PRIMARY KEY, stateName VARCHAR(64), stateColor VARCHAR(32));

CREATE TABLE welfare_project (
    id VARCHAR(64) PRIMARY KEY, year INT, name VARCHAR(255), festival VARCHAR(255), gift VARCHAR(255),
    provideTimeStart DATETIME, provideTimeEnd DATETIME, flexible TINYINT(1), provideMode INT, signMode INT,
    taskId VARCHAR(64), conditionStructureId VARCHAR(64), createdAt DATETIME
);
CREATE TABLE welfare_project_subject (id VARCHAR(64) PRIMARY KEY, projectId VARCHAR(64), subjectName VARCHAR(255), subjectType INT);
CREATE TABLE welfare_project_subject_option (
    id VARCHAR(64) PRIMARY KEY, subjectId VARCHAR(64), optionName VARCHAR(255), optionNameId VARCHAR(64), optionType INT,
    isDefaultOption TINYINT(1), isSystemDefault TINYINT(1), optionSort INT, imgUrl VARCHAR(255), description VARCHAR(1000)
);
CREATE TABLE welfare_project_user_selection (
    id VARCHAR(64) PRIMARY KEY, welfareId VARCHAR(64), selectUserId VARCHAR(64), selectOptionId VARCHAR(64),
    receiveAddress VARCHAR(500), courierNumber VARCHAR(64), userSign MEDIUMTEXT
);
CREATE TABLE welfare_list (id VARCHAR(64) PRIMARY KEY, projectId VARCHAR(64), userId VARCHAR(64), welfareUnitId VARCHAR(64), isReceive TINYINT(1) DEFAULT 0);
CREATE TABLE welfare_member_apply_record (id VARCHAR(64) PRIMARY KEY, userId VARCHAR(64), stateId INT, applyTime DATETIME);
CREATE TABLE member_change_record (
    id VARCHAR(64) PRIMARY KEY, userId VARCHAR(64), recordMode INT, applyOrigin INT, type INT, taskId VARCHAR(64), stateId INT,
    originUnitId VARCHAR(64), originUnionId VARCHAR(64), currentUnitId VARCHAR(64), currentUnionId VARCHAR(64), applyTime DATETIME, remark VARCHAR(1000)
);
CREATE TABLE member_check_task (id VARCHAR(64) PRIMARY KEY, year INT, taskMode INT, startTime DATETIME);
CREATE TABLE member_check_union_task (id VARCHAR(64) PRIMARY KEY, taskId VARCHAR(64), unionId VARCHAR(64), isFinish TINYINT(1));
CREATE TABLE match_condition_structure (id VARCHAR(64) PRIMARY KEY);
CREATE TABLE match_condition (id VARCHAR(64) PRIMARY KEY, structureId VARCHAR(64), field VARCHAR(64), op VARCHAR(16), value VARCHAR(1000));

-- 用户及其单位、工会、校区（dqid 为校区字典）
CREATE VIEW `user` AS
SELECT su.id, su.loginname, su.username, su.unitid, su.unionid, su.personType, su.userState, su.mobile, su.member,
       su.welfareMember, su.welfarePayType, su.dqid, unit.name unitname, unit.unitcode, un.unionname, un.unioncode, campus.name campusName
FROM sys_user su
    LEFT JOIN sys_unit unit ON unit.id = su.unitid
    LEFT JOIN sys_union un ON un.id = su.unionid
    LEFT JOIN sys_dict campus ON campus.id = su.dqid;

CREATE VIEW welfare_unit AS
SELECT id welfareUnitId, unioncode welfareUnitCode, unionname welfareUnitName, 'UNION' welfareUnitMode FROM sys_union
UNION ALL
SELECT id, unitcode, name, 'UNIT' FROM sys_unit;

CREATE VIEW welfare_member AS SELECT * FROM `user` WHERE welfareMember = 1;

-- 名单：id 为用户 id，listId 为名单记录 id
CREATE VIEW view_welfare_list AS
SELECT u.*, wl.id listId, wl.projectId, wl.isReceive,
       wu.welfareUnitId realWelfareUnitId, wu.welfareUnitCode realWelfareUnitCode, wu.welfareUnitName realWelfareUnitName
FROM welfare_list wl
    JOIN `user` u ON u.id = wl.userId
    LEFT JOIN welfare_unit wu ON wu.welfareUnitId = wl.welfareUnitId;

-- 每个用户最新的一条记录
CREATE VIEW welfare_member_apply_record_latest AS
SELECT r.* FROM welfare_member_apply_record r WHERE NOT EXISTS (SELECT 1 FROM welfare_member_apply_record n
    WHERE n.userId = r.userId AND (n.applyTime > r.applyTime OR (n.applyTime = r.applyTime AND n.id > r.id)));
CREATE VIEW member_change_record_latest AS
SELECT r.* FROM member_change_record r WHERE NOT EXISTS (SELECT 1 FROM member_change_record n
    WHERE n.userId = r.userId AND (n.applyTime > r.applyTime OR (n.applyTime = r.applyTime AND n.id > r.id)));
CREATE VIEW user_history_latest AS
SELECT r.* FROM user_history r WHERE NOT EXISTS (SELECT 1 FROM user_history n
    WHERE n.loginname = r.loginname AND (n.changeTime > r.changeTime OR (n.changeTime = r.changeTime AND n.id > r.id)));

INSERT INTO audit_state VALUES
    (50, '待工会审核', '#E6A23C'), (55, '工会审核不通过', '#F56C6C'), (60, '待学校审核', '#E6A23C'),
    (65, '学校审核不通过', '#F56C6C'), (70, '审核通过', '#67C23A'),
    (1000, '待学校审核', '#E6A23C'), (1050, '审核不通过', '#F56C6C'), (1100, '审核通过', '#67C23A');

INSERT INTO sys_dict (id, code, name, parentId, disabled, location) VALUES
    ('UserType', 'UserType', '人员类型', '', 0, 0),
    ('ut1', 'jzg', '教职工', 'UserType', 0, 1), ('ut2', 'wqx', '未起薪人员', 'UserType', 0, 2),
    ('ut3', 'xjlwpq', '校级劳务派遣人员', 'UserType', 0, 3), ('ut4', 'dwlwpq', '单位劳务派遣人员', 'UserType', 0, 4),
    ('ut5', 'ldfw', '劳动服务公司', 'UserType', 0, 5), ('ut6', 'hqpy', '后勤聘用人员', 'UserType', 0, 6),
    ('ut7', 'dwzp', '单位自聘人员', 'UserType', 0, 7), ('ut8', 'ltx', '离退休人员', 'UserType', 0, 8);

-- 学校级管理员 admin / admin123
INSERT INTO sys_role VALUES ('sysadmin', 'sysadmin', '系统管理员');
INSERT INTO sys_user (id, loginname, username, password) VALUES ('admin', 'admin', '管理员', SHA2('admin123', 256));
INSERT INTO sys_user_role VALUES ('admin', 'sysadmin');
INSERT INTO sys_menu (id, name, href, icon, permission) VALUES
    ('m01', '福利项目管理', '/platform/welfare/project/mange', 'el-icon-present', 'welfare.project.mange'),
    ('m02', '福利发放名单', '/platform/welfare/list/mange', 'el-icon-s-order', 'welfare.list.mange'),
    ('m03', '名单汇总', '/platform/welfare/list/summary', 'el-icon-s-data', 'welfare.list.summary'),
    ('m04', '我的福利', '/platform/welfare/mine', 'el-icon-user', 'welfare.mine'),
    ('m05', '福利会员管理', '/platform/welfare/member/mange', 'el-icon-s-custom', 'welfare.member.mange'),
    ('m06', '福利会员调整', '/platform/welfare/member/adjustment', 'el-icon-edit', 'welfare.member.adjustment'),
    ('m07', '福利会员审核', '/platform/welfare/member/audit/school', 'el-icon-s-check', 'welfare.member.audit.school'),
    ('m08', '福利会员变更审核', '/platform/welfare/member/change/audit', 'el-icon-finished', 'welfare.member.change.audit.school'),
    ('m09', '核查任务', '/platform/welfareMember/check/task', 'el-icon-date', 'welfare.member.check.task'),
    ('m10', '工会核查', '/platform/welfareMember/check/union', 'el-icon-document-checked', 'welfare.member.check.union'),
    ('m11', '学校核查', '/platform/welfareMember/check/school', 'el-icon-school', 'welfare.member.check.school'),
    ('m12', '项目统计', '/platform/welfare/project/statistics/single', 'el-icon-pie-chart', 'welfare.project.statistics.single');
INSERT INTO sys_role_menu SELECT 'sysadmin', id FROM sys_menu;
