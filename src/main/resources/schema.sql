-- Tables of the "contact" connection (PostgreSQL)
create table if not exists timer_task (
    job_id bigserial primary key,
    job_name varchar(100) not null,
    job_bean varchar(100),
    job_method varchar(100),
    job_server_url varchar(255),
    job_cron varchar(100),
    job_length bigint
);

create table if not exists app_info (
    app_rec_id bigserial primary key,
    app_id varchar(100),
    app_type varchar(10)
);

create table if not exists app_version_info (
    app_version_id bigserial primary key,
    app_rec_id bigint not null,
    version_name varchar(100) not null,
    version_status int not null default 0,
    dsym_url varchar(255),
    status int not null default 0
);

create table if not exists crash_info (
    crsh_id bigserial primary key,
    app_rec_id bigint not null,
    first_version_id bigint,
    crsh_stack_msg text,
    crsh_stack_real_msg text
);

create table if not exists anr_info (
    anr_id bigserial primary key,
    app_rec_id bigint not null,
    first_version_id bigint,
    anr_stack_msg text,
    anr_stack_real_msg text,
    anr_message text,
    anr_name text
);
