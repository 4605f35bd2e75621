DELETE FROM welfare_project;
DELETE FROM welfare_project_subject;
DELETE FROM welfare_project_subject_option;
DELETE FROM welfare_project_user_selection;
DELETE FROM welfare_list;
DELETE FROM welfare_member_apply_record;
DELETE FROM member_change_record;
DELETE FROM member_check_task;
DELETE FROM member_check_union_task;
DELETE FROM match_condition_structure;
DELETE FROM match_condition;
DELETE FROM sys_task;
DELETE FROM user_history;
DELETE FROM sys_union;
DELETE FROM sys_unit;
DELETE FROM sys_user WHERE id <> 'admin';
DELETE FROM sys_user_role WHERE userId <> 'admin';
DELETE FROM sys_dict WHERE parentId = 'Campus';
INSERT INTO sys_union VALUES ('gh1', '001', '机关工会'), ('gh2', '002', '理学院工会');
INSERT INTO sys_unit VALUES ('dw1', '0101', '校办', 'gh1'), ('dw2', '0102', '人事处', 'gh1'), ('dw3', '0201', '数学系', 'gh2');
INSERT INTO sys_dict (id, code, name, parentId, disabled, location) VALUES ('xq1', 'xq1', '主校区', 'Campus', 0, 1);
INSERT INTO sys_user (id, loginname, username, password, unitid, unionid, personType, userState, mobile, member, welfareMember) VALUES
    ('u1', 't001', '张三', SHA2('123456', 256), 'dw1', 'gh1', 'jzg', '在职', '13800000001', 1, 1),
    ('u2', 't002', '李四', SHA2('123456', 256), 'dw2', 'gh1', 'ltx', '离休', '13800000002', NULL, 1),
    ('u3', 't003', '王五', SHA2('123456', 256), 'dw3', 'gh2', 'jzg', '在职', '13800000003', 1, 1),
    ('u4', 't004', '赵六', SHA2('123456', 256), 'dw3', 'gh2', 'jzg', '在职', '13800000004', 1, 0),
    ('ua', 'gh1admin', '机关工会管理员', SHA2('123456', 256), 'dw1', 'gh1', 'jzg', '在职', NULL, 1, 0);
INSERT INTO user_history VALUES ('h1', 't001', '调出', '2026-03-01 08:00:00'), ('h2', 't001', '调入', '2026-05-01 08:00:00');
