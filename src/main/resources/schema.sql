-- lfbase schema for the SQL Server stand-in (H2 2.3, MODE=MSSQLServer, DATABASE_TO_LOWER, IGNORECASE).
-- Run once by the stand-in on a new, empty database, directly by H2 (not rewritten).
-- Tables and views are the ones the program reads and writes without creating them itself, with the columns
-- its SQL names for them (column order follows the code where it reads rows with select * or inserts without
-- a column list). The module tables (cw_, jc_, kc_, kh_, gys_, rs_, oa_r*, qd_, scan_, cg_dd, dm_rczt) that the
-- code's own SQL names are here with only the columns it names; the designer adds the rest (it alters a table
-- that view_table_type lists). Tables known only from metadata (cwbb_<report>, cw_jzpz ...), #temp tables and
-- select ... into tables are not here. Dates are kept as text ('2026-12-10 21:00:00'), as the code writes and
-- compares them (except jc_cw_kjrl.qsrq, compared with getdate()); flags are '1'/'0' strings; decimal(18,4)
-- only where the SQL sums or computes. The seeds at the end are what starting and logging in need; each seed
-- block says why it is there.

-- ---------------------------------------------------------------------------
-- tables (alphabetical)
-- ---------------------------------------------------------------------------

create table cg_dd (
    id varchar(255) primary key,
    ddrq varchar(255)
);

create table cg_dd_sub (
    id varchar(255) primary key,
    fid varchar(255),
    chbm varchar(255),
    hsdj varchar(255),
    zjbj varchar(255)
);

create table cw_bb_define (
    id varchar(255) primary key,
    bbmc varchar(255),
    bbnr varchar,
    qsgs varchar,
    bbtitle varchar(255)
);

create table cw_jzpz (
    id varchar(255) primary key,
    rq varchar(255),
    pzh varchar(255),
    zy varchar(255)
);

create table cw_jzpz_sub (
    id varchar(255) primary key,
    fid varchar(255),
    kmbm varchar(255),
    jfje varchar(255),
    dfkm varchar(255),
    xgsx varchar(255)
);

create table cw_kjkm (
    id varchar(255) primary key,
    kmbh varchar(255),
    kmmc varchar(255),
    kmlx varchar(255),
    kmyefx varchar(255),
    bmhs varchar(255),
    grwl varchar(255),
    khwl varchar(255),
    gyswl varchar(255),
    xmhs varchar(255),
    wb varchar(255),
    rjz varchar(255),
    yxz varchar(255),
    ncye decimal(18,4),
    ljjf decimal(18,4),
    ljdf decimal(18,4),
    qcye decimal(18,4),
    wbncye decimal(18,4),
    wbljjf decimal(18,4),
    wbljdf decimal(18,4),
    wbqcye decimal(18,4)
);

create table cw_kmmxz (
    id varchar(255) primary key,
    nd varchar(255),
    yf varchar(255),
    kmbh varchar(255),
    jllx varchar(255),
    rq varchar(255),
    pzh varchar(255),
    zy varchar(255),
    jfje decimal(18,4),
    dfje decimal(18,4),
    wbjfje decimal(18,4),
    wbdfje decimal(18,4),
    ye decimal(18,4),
    wbye decimal(18,4),
    bm_id varchar(255),
    gys_id varchar(255),
    kh_id varchar(255),
    gr_id varchar(255),
    xm_id varchar(255)
);

create table cw_xmxx (
    id varchar(255) primary key,
    xmmc varchar(255)
);

create table dm_rczt (
    id varchar(255) primary key,
    dm varchar(255),
    mc varchar(255)
);

create table gys_da (
    id varchar(255) primary key,
    gysbh varchar(255),
    gysjc varchar(255),
    gysqc varchar(255),
    gyslx varchar(255),
    gsdz varchar(255),
    lxr varchar(255),
    bm varchar(255),
    zw varchar(255),
    lxdh varchar(255),
    sj varchar(255),
    msn varchar(255),
    email varchar(255),
    gscz varchar(255),
    gswz varchar(255),
    khh varchar(255),
    gszh varchar(255),
    sh varchar(255),
    ywy_mc varchar(255),
    bz varchar(255)
);

create table jc_chda (
    id varchar(255) primary key,
    chbm varchar(255),
    chmc varchar(255),
    chlx varchar(255),
    ybm varchar(255),
    ggxh varchar(255),
    dw varchar(255),
    jldw varchar(255),
    bzdw varchar(255),
    hsl varchar(255),
    jjfs varchar(255),
    sl varchar(255),
    ckcbj varchar(255),
    cklsj varchar(255),
    cd varchar(255),
    chpp varchar(255),
    scs varchar(255),
    tp varchar(255),
    chsx varchar(255),
    bzq varchar(255),
    bxq varchar(255),
    yjts varchar(255),
    bizhong varchar(255),
    jg1 varchar(255),
    jg2 varchar(255),
    jg3 varchar(255),
    jg4 varchar(255),
    jg5 varchar(255),
    bz varchar(255),
    xt_cpfz_sfpcgl varchar(255),
    xt_cpfz_sfbzqgl varchar(255),
    autokeyword varchar(255),
    enabled varchar(255),
    lrr varchar(255),
    lrbm varchar(255),
    lrsj varchar(255),
    ywy_mc varchar(255),
    ywy_id varchar(255),
    ywbm_mc varchar(255),
    ywbm_id varchar(255)
);

create table jc_ckchdz (
    id varchar(255) primary key,
    ck varchar(255),
    chbm varchar(255),
    chmc varchar(255),
    ggxh varchar(255),
    ch_id varchar(255),
    zgkc varchar(255),
    zdkc varchar(255),
    aqkc varchar(255)
);

create table jc_cksz (
    id varchar(255) primary key,
    ckmc varchar(255)
);

create table jc_cw_kjrl (
    id varchar(255) primary key,
    qsrq datetime
);

create table kc_kcspz (
    id varchar(255) primary key,
    rls varchar(255),
    ywlx varchar(255),
    djlx varchar(255),
    djrq varchar(255),
    ck_id varchar(255),
    ckmc varchar(255),
    chbm varchar(255),
    chmc varchar(255),
    ch_id varchar(255),
    ggxh varchar(255),
    dw varchar(255),
    xt_cpfz_pc varchar(255),
    jcsl decimal(18,4),
    jcdj decimal(18,4),
    jcje decimal(18,4),
    rksl decimal(18,4),
    rkdj decimal(18,4),
    rkje decimal(18,4),
    cksl decimal(18,4),
    ckdj decimal(18,4),
    ckje decimal(18,4),
    jzzt varchar(255),
    jiezbz varchar(255),
    jzr varchar(255),
    jzrq varchar(255)
);

create table kc_scs (
    id varchar(255) primary key,
    chbm varchar(255),
    chmc varchar(255),
    ch_id varchar(255),
    ggxh varchar(255),
    dw varchar(255),
    chpp varchar(255),
    cd varchar(255),
    chlx varchar(255),
    xt_cpfz_yxq varchar(255),
    xt_cpfz_sfbzqgl varchar(255),
    xt_cpfz_sfpcgl varchar(255),
    ck_id varchar(255),
    kysl varchar(255),
    scs varchar(255),
    jchsl varchar(255),
    bzdw varchar(255),
    bzsl varchar(255),
    hsl varchar(255),
    sl varchar(255),
    tp varchar(255),
    ckcbj varchar(255),
    cklsj varchar(255),
    chsx varchar(255),
    jjfs varchar(255),
    bzq varchar(255),
    bz varchar(255),
    autokeyword varchar(255),
    lrr varchar(255),
    lrbm varchar(255),
    lrsj varchar(255),
    enabled varchar(255),
    yjts varchar(255),
    ybm varchar(255),
    bizhong varchar(255),
    jg1 varchar(255),
    jg2 varchar(255),
    jg3 varchar(255),
    jg4 varchar(255),
    jg5 varchar(255),
    bxq varchar(255),
    ywy_mc varchar(255),
    ywy_id varchar(255),
    ywbm_mc varchar(255),
    ywbm_id varchar(255),
    jcdj varchar(255),
    jcje varchar(255),
    ck varchar(255),
    zgkc varchar(255),
    zdkc varchar(255)
);

create table kh_da (
    id varchar(255) primary key,
    khbh varchar(255),
    khjc varchar(255),
    khqc varchar(255),
    khlx varchar(255),
    lxdh varchar(255),
    gscz varchar(255),
    gswz varchar(255),
    dq varchar(255),
    yb varchar(255),
    gsdz varchar(255),
    email varchar(255),
    khh varchar(255),
    gszh varchar(255),
    sh varchar(255),
    khjb varchar(255),
    khly varchar(255),
    gsxz varchar(255),
    hy varchar(255),
    zyyw varchar(255),
    gsgm varchar(255),
    fddbr varchar(255),
    xydj varchar(255),
    jlrq varchar(255),
    ywy_mc varchar(255),
    ywy_id varchar(255),
    ywbm_mc varchar(255),
    ywbm_id varchar(255),
    bz varchar(255)
);

create table kh_da_lxjl (
    id varchar(255) primary key,
    kh_id varchar(255),
    ywy_mc varchar(255),
    ywy_id varchar(255),
    ywbm_mc varchar(255),
    ywbm_id varchar(255)
);

create table kh_da_lxr (
    id varchar(255) primary key,
    kh_id varchar(255),
    xm varchar(255),
    xb varchar(255),
    yddh varchar(255),
    email varchar(255),
    msn varchar(255),
    ywy_mc varchar(255),
    ywy_id varchar(255),
    ywbm_mc varchar(255),
    ywbm_id varchar(255)
);

create table kh_yxkh (
    id varchar(255) primary key,
    khjc varchar(255),
    khlx varchar(255),
    lxdh varchar(255),
    gscz varchar(255),
    dq varchar(255),
    yb varchar(255),
    gsdz varchar(255),
    khxq varchar(255),
    dfnr varchar(255),
    zxbj varchar(255),
    xclxrq varchar(255),
    sfzdgz varchar(255),
    gzzt varchar(255),
    khly varchar(255),
    ywy_mc varchar(255),
    bz varchar(255)
);

create table kh_yxkh_lxr (
    id varchar(255) primary key,
    kh_yxkh_id varchar(255),
    xm varchar(255),
    xb varchar(255),
    yddh varchar(255),
    email varchar(255),
    msn varchar(255)
);

create table notebook (
    id varchar(255) primary key,
    user_id varchar(255),
    group_id varchar(255),
    title varchar(255),
    content varchar,
    reg_time varchar(255),
    reg_ip varchar(255)
);

create table notebook_group (
    id varchar(255),
    user_id varchar(255),
    name varchar(255),
    color varchar(255)
);

create table oa_alert (
    id varchar(255) primary key,
    alert_type varchar(255),
    is_timer varchar(255),
    send_type varchar(255),
    alert_time varchar(255),
    alert_content varchar,
    receiver_title varchar(255),
    receiver varchar(255),
    state varchar(255),
    sender varchar(255),
    sent_time varchar(255),
    fj varchar(255),
    receipt varchar(255),
    table_name varchar(255),
    yw_id varchar(255)
);

create table oa_forum_category (
    id varchar(255) primary key,
    cid varchar(255),
    level int,
    name varchar(255),
    link varchar,
    target varchar(255),
    item_order int,
    is_leaf varchar(255),
    state varchar(255),
    admin varchar(255),
    admin1 varchar(255),
    is_create varchar(255),
    is_reply varchar(255),
    is_html varchar(255),
    is_qx varchar,
    departments varchar,
    users varchar,
    c1 varchar(255),
    c2 varchar(255),
    c3 varchar(255),
    c4 varchar(255),
    c5 varchar(255)
);

create table oa_forum_paste (
    id varchar(255) primary key,
    cid varchar(255),
    title varchar(255),
    content varchar,
    author varchar(255),
    clicked int,
    user_id varchar(255),
    publish_time varchar(255),
    publish_ip varchar(255),
    father varchar(255),
    change_time varchar(255),
    change_ip varchar(255),
    is_html varchar(255),
    c1 varchar(255),
    c2 varchar(255),
    c3 varchar(255),
    c4 varchar(255),
    c5 varchar(255)
);

create table oa_rc (
    id varchar(255) primary key,
    rq varchar(255),
    sj varchar(255),
    zt varchar(255),
    nr varchar,
    rczt varchar(255),
    txsj varchar(255),
    lrr varchar(255),
    lrrq varchar(255),
    lrbm varchar(255)
);

create table oa_rw (
    id varchar(255) primary key,
    rwlx varchar(255),
    ksrq varchar(255),
    wcqx varchar(255),
    qtzxr varchar(255),
    rwzt varchar(255),
    rw_zt varchar(255),
    rwnr varchar,
    fj varchar(255),
    qsr varchar(255),
    qsrq varchar(255),
    qssm varchar,
    wcr varchar(255),
    wcrq varchar(255),
    wcsm varchar,
    ywbm_mc varchar(255),
    ywy_mc varchar(255),
    ywbm_id varchar(255),
    ywy_id varchar(255),
    lrbm varchar(255),
    lrr varchar(255),
    lrrq varchar(255),
    gbr varchar(255),
    gbzt varchar(255)
);

create table oa_rw_sub (
    id varchar(255) primary key,
    fid varchar(255),
    zxqk varchar,
    jlr varchar(255),
    jlrq varchar(255)
);

create table qd_jssq (
    id varchar(255) primary key,
    th_id varchar(255),
    sqr varchar(255),
    sqnr varchar
);

create table qd_jstc (
    id varchar(255) primary key,
    nd varchar(255),
    yf varchar(255),
    ry_id varchar(255),
    xm varchar(255),
    xsje decimal(18,4),
    tcbl decimal(18,4),
    tcje decimal(18,4)
);

create table qd_qdxsd (
    id varchar(255) primary key,
    djrq varchar(255),
    th_id varchar(255),
    ywy_id varchar(255),
    gbhl varchar(255),
    gbsk decimal(18,4),
    gbzh decimal(18,4),
    myhl varchar(255),
    mysk decimal(18,4),
    myzh decimal(18,4)
);

create table rs_da (
    id varchar(255) primary key,
    a01 varchar(255),
    a02 varchar(255),
    a08 varchar(255),
    a14 varchar(255),
    rylb varchar(255),
    tcbl decimal(18,4)
);

create table rs_gz_gzd (
    id varchar(255) primary key,
    nd varchar(255),
    yf varchar(255),
    xm varchar(255),
    rybh varchar(255),
    ry_id varchar(255),
    rylb varchar(255),
    bm varchar(255),
    bm_id varchar(255),
    khh varchar(255),
    khzh varchar(255),
    khxm varchar(255),
    t01 decimal(18,4),
    t02 decimal(18,4),
    t03 decimal(18,4),
    t04 decimal(18,4),
    t05 decimal(18,4),
    a01 decimal(18,4),
    a02 decimal(18,4),
    a03 decimal(18,4),
    a04 decimal(18,4),
    a05 decimal(18,4),
    a06 decimal(18,4),
    a07 decimal(18,4),
    a08 decimal(18,4),
    a09 decimal(18,4),
    a10 decimal(18,4),
    a11 decimal(18,4),
    a12 decimal(18,4),
    a13 decimal(18,4),
    a14 decimal(18,4),
    a15 decimal(18,4),
    a16 decimal(18,4),
    a17 decimal(18,4),
    a18 decimal(18,4),
    a19 decimal(18,4),
    a20 decimal(18,4),
    b01 decimal(18,4),
    b02 decimal(18,4),
    b03 decimal(18,4),
    b04 decimal(18,4),
    b05 decimal(18,4),
    b06 decimal(18,4),
    b07 decimal(18,4),
    b08 decimal(18,4),
    b09 decimal(18,4),
    b10 decimal(18,4),
    b11 decimal(18,4),
    b12 decimal(18,4),
    b13 decimal(18,4),
    b14 decimal(18,4),
    b15 decimal(18,4),
    b16 decimal(18,4),
    b17 decimal(18,4),
    b18 decimal(18,4),
    b19 decimal(18,4),
    b20 decimal(18,4),
    c01 decimal(18,4),
    c02 decimal(18,4),
    c03 decimal(18,4),
    c04 decimal(18,4),
    c05 decimal(18,4),
    c06 decimal(18,4),
    c07 decimal(18,4),
    c08 decimal(18,4),
    c09 decimal(18,4),
    c10 decimal(18,4),
    c11 decimal(18,4),
    c12 decimal(18,4),
    c13 decimal(18,4),
    c14 decimal(18,4),
    c15 decimal(18,4),
    c16 decimal(18,4),
    c17 decimal(18,4),
    c18 decimal(18,4),
    c19 decimal(18,4),
    c20 decimal(18,4),
    lrbm varchar(255),
    lrr varchar(255),
    lrrq varchar(255),
    shr varchar(255),
    shrq varchar(255),
    shzt varchar(255),
    autokeyword varchar(255)
);

create table rs_gz_xmdy (
    id varchar(255) primary key,
    xmbh varchar(255),
    xmmc varchar(255),
    jsgs varchar,
    row_index int
);

create table rs_kq_dkjl (
    id varchar(255) primary key,
    rq varchar(255),
    sj varchar(255),
    xm varchar(255),
    rybh varchar(255),
    ry_id varchar(255),
    bm varchar(255),
    bm_id varchar(255),
    lrbm varchar(255),
    lrr varchar(255),
    lrrq varchar(255)
);

create table rs_kq_pb (
    id varchar(255) primary key,
    rq varchar(255),
    xm varchar(255),
    rybh varchar(255),
    ry_id varchar(255),
    bm varchar(255),
    bm_id varchar(255),
    bb varchar(255),
    bb_id varchar(255),
    sbsj varchar(255),
    xbsj varchar(255),
    lrbm varchar(255),
    lrr varchar(255),
    lrrq varchar(255),
    shr varchar(255),
    shrq varchar(255),
    shzt varchar(255),
    autokeyword varchar(255)
);

create table rs_sz_bb (
    id varchar(255) primary key,
    mc varchar(255),
    sbsj varchar(255),
    xbsj varchar(255)
);

create table rs_sz_gzrsz (
    id varchar(255) primary key,
    rq varchar(255),
    bb varchar(255),
    sbsj varchar(255),
    xbsj varchar(255),
    bb_id varchar(255)
);

create table rs_sz_jr (
    id varchar(255) primary key
);

create table rs_sz_rylb (
    id varchar(255) primary key,
    lbbh varchar(255),
    sfpb varchar(255)
);

create table scan_wlqd (
    id varchar(255) primary key,
    wldh varchar(255),
    wlmc varchar(255),
    chbm varchar(255),
    chmc varchar(255),
    ggxh varchar(255),
    dw varchar(255),
    sl varchar(255)
);

create table scan_wlqd_sub (
    id varchar(255) primary key,
    fid varchar(255),
    fwlbm varchar(255),
    fwlmc varchar(255),
    fwlggxh varchar(255),
    chbm varchar(255),
    chmc varchar(255),
    ggxh varchar(255),
    dw varchar(255),
    hsl varchar(255),
    bzdw varchar(255),
    chsx varchar(255),
    dwyl varchar(255),
    ch_id varchar(255),
    tuhao varchar(255),
    fj varchar(255),
    wlly varchar(255),
    row_index varchar(255),
    cengci varchar(255),
    bz varchar(255),
    xt_cpfz_sfpcgl varchar(255),
    xt_cpfz_sfbzqgl varchar(255),
    bom_id varchar(255),
    bomdh varchar(255),
    bommc varchar(255),
    cpbm varchar(255),
    cpmc varchar(255),
    cpggxh varchar(255),
    cpdw varchar(255),
    sfmj varchar(255)
);

create table xt_backup (
    id varchar(255) primary key,
    backuppath varchar(255),
    backuptime varchar(255),
    backuptype varchar(255)
);

create table xt_batch_bill (
    id varchar(255) primary key,
    bill_name varchar(255),
    list_id varchar(255),
    title varchar(255),
    batch_sql_template varchar,
    list_filter varchar,
    table_name varchar(255),
    type varchar(255)
);

create table xt_bill_area (
    id varchar(255) primary key,
    bill_id varchar(255),
    area_id varchar(255),
    area_name varchar(255),
    area_type varchar(255),
    table_name varchar(255),
    pk_table_col_name varchar(255),
    fk_table_col_name varchar(255),
    other_property varchar,
    zj_table_col_names varchar,
    order_by varchar,
    add_button_title varchar(255),
    del_button_title varchar(255),
    is_txm varchar(255)
);

create table xt_bill_area_item (
    id varchar(255) primary key,
    row_index int,
    table_col_name varchar(255),
    area_id varchar(255),
    item_name varchar(255),
    item_title varchar(255),
    item_type varchar(255),
    other_property varchar,
    is_hidden varchar(255),
    is_readonly varchar(255),
    is_required varchar(255),
    is_required_sum varchar(255),
    item_date_format varchar(255),
    item_no_source_id varchar(255),
    item_option_source_id varchar(255),
    item_popup_source_id varchar(255),
    item_popup_value_item_ids varchar,
    item_popup_value_indexs varchar,
    count_related_item_id varchar(255),
    count_template varchar,
    default_value varchar,
    is_unique varchar(255),
    multicolumn_unique varchar(255),
    item_no_refer_option_col varchar(255),
    item_no_refer_bm_col varchar(255),
    params varchar,
    upload_main_col_name varchar(255),
    upload_main_col_title varchar(255),
    upload_main_col_type varchar(255),
    item_popup_ctrl_chk_item_name varchar(255),
    item_popup_ctrl_chk_disp_item_name varchar(255),
    relate_sel_ctl_item varchar(255),
    relate_sel_ctl_table_col varchar(255),
    relate_sel_ctl_type varchar(255),
    item_popup_input_type varchar(255),
    decimal_num varchar(255),
    item_level_source_id varchar(255),
    is_total_line varchar(255),
    col_line varchar(255),
    sf_yx_option_zjje varchar(255),
    autocomplete_type varchar(255),
    detail_value_template varchar,
    item_popup_button_img varchar(255),
    ext_popup_link varchar,
    event varchar,
    allow_shenhe_modify varchar(255)
);

create table xt_bill_area_item_popctrl (
    id varchar(255) primary key,
    bill_area_item_id varchar(255),
    pop_ctrl__from_area_type varchar(255),
    pop_ctrl_tb_col_name_from_area_item varchar(255),
    pop_ctrl_tb_col_name varchar(255)
);

create table xt_bill_area_item_prompt (
    id varchar(255) primary key,
    area_id varchar(255),
    button_modul_id varchar(255),
    enabled varchar(255),
    item_name varchar(255),
    prompt varchar,
    table_name varchar(255),
    type varchar(255)
);

create table xt_bill_copy (
    id varchar(255) primary key,
    bill_name varchar(255),
    source_list_id varchar(255),
    source_table varchar(255),
    target_table varchar(255),
    source_cols varchar,
    target_cols varchar,
    source_sub_table varchar(255),
    target_sub_table varchar(255),
    source_sub_cols varchar,
    target_sub_cols varchar,
    target_bill_id varchar(255),
    source_list_filter varchar,
    source_list_link_name varchar,
    display_cols varchar,
    sub_display_cols varchar,
    source_list_filter_sub varchar
);

create table xt_bill_lists (
    title varchar(255),
    id varchar(255) primary key,
    modul_id varchar(255)
);

create table xt_bill_lists_items (
    id varchar(255) primary key,
    bill_lists_id varchar(255),
    modul_id varchar(255),
    item_names varchar
);

create table xt_bill_modul_define (
    id varchar(255) primary key,
    bill_id varchar(255),
    type varchar(255),
    modul_id varchar(255),
    modul_display_name varchar(255),
    is_pop_up varchar(255),
    link_type varchar,
    link_place varchar,
    id_table_col_name varchar(255),
    row_index int,
    is_depand varchar(255),
    is_father varchar(255),
    bill_modul_id varchar(255),
    modulid_table_col_name varchar(255),
    control_message varchar,
    is_control varchar(255),
    out_filter varchar,
    target_table varchar(255),
    target_table_col varchar(255)
);

create table xt_bill_no (
    id varchar(255) primary key,
    bh_name varchar(255),
    qz varchar(255),
    rq_gs varchar(255),
    lsh_cd varchar(255),
    sf_bm varchar(255)
);

create table xt_bill_no_lsh (
    id varchar(255) primary key,
    bh_id varchar(255),
    djt varchar(255),
    dqz int
);

create table xt_bills (
    id varchar(255) primary key,
    bill_name varchar(255),
    bill_type varchar(255),
    bill_template varchar,
    qx_bm_cols varchar,
    qx_ry_cols varchar,
    xtbz varchar(255),
    other_property varchar
);

create table xt_bills_after_adjust (
    id varchar(255) primary key,
    bill_template varchar
);

create table xt_bills_template (
    id varchar(255) primary key,
    bill_id varchar(255),
    template varchar,
    template_order int,
    template_title varchar,
    print_type varchar(255),
    logo varchar(255),
    logo_height varchar(255),
    logo_width varchar(255),
    maincol varchar(255),
    print_lines varchar(255),
    width varchar(255)
);

create table xt_bills_template_item (
    id varchar(255) primary key,
    template_id varchar,
    item_name varchar(255),
    item_title varchar(255),
    item_order int,
    area varchar(255),
    type varchar(255),
    font_family varchar(255),
    font_size varchar(255),
    font_weight varchar(255),
    letter_spacing varchar(255),
    padding_left varchar(255),
    padding_right varchar(255),
    line_height varchar(255),
    color varchar(255),
    width varchar(255),
    white_space varchar(255),
    is_print varchar(255),
    script varchar
);

create table xt_bm (
    id varchar(255) primary key,
    name varchar(255),
    short_name varchar(255),
    enabled varchar(255),
    code_order int
);

create table xt_bm_qx (
    id varchar(255) primary key,
    bm_id varchar(255),
    qxz_id varchar(255)
);

create table xt_business_special_control (
    id varchar(255) primary key,
    modul_id varchar(255),
    param_name varchar(255),
    required_params varchar,
    error_message varchar
);

create table xt_business_special_db_script (
    id varchar(255) primary key,
    name varchar(255),
    title varchar(255),
    sj varchar(255),
    del_script varchar,
    create_script varchar,
    row_index int,
    sfbxzx_on_creat varchar(255),
    table_names varchar
);

create table xt_count (
    id varchar(255) primary key,
    count_name varchar(255),
    count_title varchar(255),
    list_id varchar(255),
    qx_bm_cols varchar,
    qx_ry_cols varchar,
    default_target_ids varchar,
    default_head_group varchar,
    default_left_groups varchar,
    ifdefine varchar(255),
    limit_target varchar(255),
    compare_target varchar(255)
);

create table xt_count_chart_option (
    id varchar(255) primary key,
    count_id varchar(255),
    type varchar(255),
    name varchar(255),
    discription varchar,
    value varchar
);

create table xt_count_favorite (
    id varchar(255) primary key,
    count_id varchar(255),
    yh_id varchar(255),
    type varchar(255),
    template_id varchar,
    title varchar(255),
    is_share varchar(255),
    display_place varchar(255),
    row_index int,
    is_sys_default varchar(255),
    url varchar,
    url_address varchar,
    parameters varchar
);

create table xt_count_favorite_user_face (
    id varchar(255) primary key,
    count_id varchar(255),
    yh_id varchar(255),
    favorite_id varchar(255),
    display_place varchar(255),
    is_hidden varchar(255),
    row_index int
);

create table xt_count_group (
    id varchar(255) primary key,
    count_id varchar(255),
    group_title varchar(255),
    table_name varchar(255),
    table_col_name varchar(255),
    option_id varchar(255),
    scale_define varchar(255),
    time_unit varchar(255)
);

create table xt_count_target (
    id varchar(255) primary key,
    count_id varchar(255),
    target_name varchar(255),
    title varchar(255),
    value_type varchar(255),
    count_type varchar(255),
    filter varchar,
    count_function varchar(255),
    target_type varchar(255) default 'pt'
);

create table xt_count_target_operate (
    id varchar(255) primary key,
    count_id varchar(255),
    title varchar(255),
    value_type varchar(255),
    first_target_id varchar(255),
    second_target_id varchar(255),
    operate varchar(255)
);

create table xt_count_user (
    id varchar(255) primary key,
    count_id varchar(255),
    yh_id varchar(255),
    target_ids varchar,
    head_group varchar(255),
    left_groups varchar(255),
    scale_defines varchar(255),
    limit_target varchar(255),
    compare_target varchar(255),
    usercutvalue varchar(255),
    usercutlen varchar(255),
    drillcol varchar(255)
);

create table xt_dynamic_table (
    default_value1 varchar,
    default_value2 varchar,
    filter_name varchar,
    filter_title varchar,
    filter_type varchar,
    item_date_format varchar(255),
    table_name varchar(255),
    template varchar
);

create table xt_enetip (
    id varchar(255) primary key,
    zhanghao varchar(255),
    passwd varchar(255),
    port varchar(255),
    flush varchar(255),
    status varchar(255),
    addr1 varchar(255),
    addr2 varchar(255),
    jxtype varchar(255),
    host_ip varchar
);

create table xt_enetip_server (
    id varchar(255) primary key,
    server_name varchar(255),
    host varchar(255)
);

create table xt_error_code (
    id varchar(255) primary key,
    name varchar(255)
);

create table xt_excel_define (
    id varchar(255) primary key,
    cxgw varchar,
    gswj varchar(255),
    name varchar(255),
    sjwhgw varchar,
    table_name varchar(255)
);

create table xt_excel_define_colume (
    id varchar(255) primary key,
    fid varchar(255),
    row_index int,
    colume_name varchar(255),
    display_name varchar(255),
    colume_type varchar(255),
    decimal_num varchar(255),
    item_type varchar(255),
    is_required varchar(255),
    is_unique varchar(255),
    is_option varchar(255),
    is_required_sum varchar(255)
);

create table xt_excel_define_ph (
    id varchar(255) primary key,
    group_name varchar(255),
    ph varchar(255)
);

create table xt_file_index (
    id varchar(255) primary key,
    file_title varchar(255),
    status varchar(255),
    jsrq varchar(255)
);

create table xt_import_preference (
    id varchar(255) primary key,
    after_sql varchar,
    group_pk varchar(255),
    is_db_trigger varchar(255),
    is_lfbase_trigger varchar(255),
    table_name varchar(255)
);

create table xt_inneroption_code (
    code_order int,
    code_title varchar(255),
    code_value varchar,
    enabled varchar(255),
    group_name varchar(255),
    ischild varchar(255)
);

create table xt_list (
    id varchar(255) primary key,
    list_title varchar(255),
    table_names varchar,
    default_filter varchar,
    other_property varchar,
    qx_bm_cols varchar,
    qx_ry_cols varchar,
    enabled_control varchar(255),
    default_items varchar,
    ifdisplayadvanceselect varchar(255),
    ifdisplay_favorite varchar(255),
    ifdisplay_item_select varchar(255),
    ifdisplay_hot varchar(255),
    ifsetup_filter varchar,
    ifdisplay_group varchar(255),
    iflist_item_order varchar(255),
    xtbz varchar(255),
    displayrowsperpage varchar(255) default '20',
    printrowsperpage varchar(255) default '20'
);

create table xt_list_filter_item (
    id varchar(255) primary key,
    list_id varchar(255),
    row_index int,
    item_name varchar(255),
    table_name varchar(255),
    table_col_name varchar(255),
    item_title varchar(255),
    item_date_format varchar(255),
    item_popup_item_name varchar(255),
    item_popup_value_index varchar,
    item_option_id varchar(255),
    item_popup_id varchar(255),
    default_filter varchar,
    item_type varchar(255),
    relate_sel_ctl_item varchar(255),
    relate_sel_ctl_table_col varchar(255)
);

create table xt_list_filter_scheme (
    id varchar(255) primary key,
    list_id varchar(255),
    template_id varchar,
    title varchar(255),
    display_place varchar(255),
    row_index int,
    is_sys_default varchar(255),
    type varchar(255),
    yh_id varchar(255),
    default_select_items varchar,
    default_value varchar,
    default_order_item varchar,
    is_dynamic_group varchar(255),
    report_title varchar(255),
    category varchar(255),
    is_share varchar(255)
);

create table xt_list_filter_scheme_user_face (
    id varchar(255) primary key,
    list_id varchar(255),
    yh_id varchar(255),
    xt_list_filter_scheme_id varchar,
    display_place varchar(255),
    is_hidden varchar(255),
    row_index int
);

create table xt_list_filter_template (
    id varchar(255) primary key,
    list_id varchar(255),
    type varchar(255)
);

create table xt_list_filter_template_sub (
    id varchar(255) primary key,
    template_id varchar,
    xt_list_filter_item_id varchar,
    type varchar(255),
    row_index int
);

create table xt_list_hot_link (
    id varchar(255),
    list_id varchar(255)
);

create table xt_list_item (
    id varchar(255) primary key,
    list_id varchar(255),
    row_index int,
    item_type varchar(255),
    table_name varchar(255),
    table_col_name varchar(255),
    item_title varchar(255),
    function_name varchar(255),
    is_primary_key varchar(255),
    is_hidden varchar(255),
    is_nowrap varchar(255),
    item_width varchar(255),
    other_property varchar,
    item_data_type varchar(255),
    item_option_id varchar(255),
    is_required_sum varchar(255),
    decimal_num varchar(255),
    list_value_template varchar
);

create table xt_list_keyword_item (
    id varchar(255) primary key,
    list_id varchar(255),
    table_name varchar(255),
    table_col_name varchar(255)
);

create table xt_list_order_item (
    id varchar(255) primary key,
    list_id varchar(255),
    row_index int,
    table_name varchar(255),
    table_col_name varchar(255),
    orderby_type varchar(255)
);

create table xt_list_out_filter (
    id varchar(255) primary key,
    filter_value varchar,
    filter_title varchar,
    create_date varchar(255)
);

create table xt_list_ret_backup (
    id varchar(255) primary key,
    modul_id varchar(255),
    main_cn varchar(255),
    main_id varchar(255),
    last_listret_id varchar(255)
);

create table xt_list_user_filter_value (
    id varchar(255),
    list_id varchar(255)
);

create table xt_list_user_later_scheme (
    id varchar(255) primary key,
    list_id varchar(255),
    yh_id varchar(255),
    template_id varchar,
    default_value varchar,
    modul_id varchar(255)
);

create table xt_list_user_order_item (
    id varchar(255) primary key,
    list_id varchar(255),
    yh_id varchar(255),
    order_col_name varchar(255),
    order_type varchar(255)
);

create table xt_list_user_select_item (
    id varchar(255) primary key,
    list_id varchar(255),
    yh_id varchar(255),
    select_col_names varchar
);

create table xt_log (
    id varchar(255) primary key,
    uid varchar(255),
    opt varchar(255),
    datetime varchar(255),
    ip varchar(255),
    ywb varchar(255),
    yw_id varchar(255),
    identifier varchar(255),
    content varchar
);

create table xt_log_back (
    id varchar(255) primary key,
    backuptime varchar(255),
    backuptype varchar(255)
);

create table xt_log_history (
    id varchar(255) primary key,
    uid varchar(255),
    opt varchar(255),
    datetime varchar(255),
    ip varchar(255),
    ywb varchar(255),
    yw_id varchar(255),
    identifier varchar(255),
    content varchar
);

create table xt_menu_pool (
    id varchar(255) primary key,
    menu varchar,
    userid varchar(255)
);

create table xt_menu_tree (
    id varchar(255) primary key,
    name varchar(255),
    modul_id varchar(255),
    is_doc varchar(255)
);

create table xt_menu_tree_qxz (
    id varchar(255) primary key,
    qxz_id varchar(255),
    name varchar(255),
    modul_id varchar(255),
    is_doc varchar(255)
);

create table xt_modul (
    id varchar(255) primary key,
    modul_name varchar(255),
    pages varchar(255),
    script_function varchar,
    link_addr varchar,
    pk_index varchar(255),
    filter varchar,
    display_bill_id varchar(255),
    display_bill_type varchar(255),
    modul_type varchar(255),
    next_modul_id varchar(255),
    xtbz varchar(255) default '0',
    xtqykz varchar(255),
    is_bill_item_qx varchar,
    table_name varchar(255),
    return_modul_id varchar(255)
);

create table xt_modul_type (
    id varchar(255) primary key,
    name varchar(255),
    sfksq varchar(255),
    sfkgcd varchar(255),
    link_small_icon varchar,
    link_big_icon varchar,
    code_order int
);

create table xt_option_code (
    id varchar(255) primary key,
    group_name varchar(255),
    code_value varchar,
    code_title varchar(255),
    code_order varchar(255),
    alter_value varchar,
    ischild varchar(255) default '1',
    enabled varchar(255) default '1',
    autokeyword varchar
);

create table xt_option_group (
    id varchar(255) primary key,
    group_name varchar(255),
    template varchar,
    sdzd varchar(255)
);

create table xt_option_source (
    id varchar(255) primary key,
    option_name varchar(255),
    table_name varchar(255),
    value_col_name varchar(255),
    titile_col_name varchar(255),
    order_col_name varchar(255),
    filter varchar,
    option_type varchar(255),
    xtbz varchar(255),
    template varchar,
    sdzd varchar(255),
    ifautoupload varchar(255),
    if_must_end_node varchar(255),
    is_count_dynamic_group varchar(255),
    is_qx varchar,
    add_bill_modul_id varchar(255),
    button_title varchar(255),
    relate_option_id varchar(255),
    relate_col_name varchar(255),
    autokeyword varchar
);

create table xt_popups (
    id varchar(255) primary key,
    add_bill_height varchar(255),
    add_bill_modul_id varchar(255),
    add_bill_width varchar(255),
    bach_pop_title varchar(255),
    button_title varchar(255),
    display_line varchar(255),
    display_table_col_names varchar,
    filter varchar,
    keywords_table_col_names varchar,
    option_ids varchar,
    option_table_col_names varchar,
    option_table_date_col_names varchar,
    option_table_num_col_names varchar,
    order_by varchar,
    pc_type varchar(255),
    pop_windows_features varchar(255),
    popup_list_title varchar(255),
    popup_table_name varchar(255),
    popup_title varchar(255),
    primary_col_name varchar(255),
    ret_item_name varchar(255),
    small_pic1 varchar(255),
    small_pic2 varchar(255)
);

create table xt_popups_cz_transfer (
    czbm varchar(255),
    new_table_sql varchar,
    popup_id varchar(255)
);

create table xt_popups_dynamic_filter (
    id varchar(255) primary key,
    param_name varchar(255),
    description varchar,
    value varchar,
    popup_id varchar(255)
);

create table xt_preference (
    id varchar(255) primary key,
    name varchar(255),
    title varchar(255),
    value varchar,
    discription varchar,
    xtbz varchar(255),
    ssbm varchar(255),
    ssry varchar(255),
    autokeyword varchar
);

create table xt_print_preference (
    table_name varchar(255),
    uppercase_sum_column varchar(255)
);

create table xt_print_template (
    id varchar(255) primary key,
    modul_id varchar(255),
    title varchar(255),
    coment varchar,
    params varchar,
    item_order int,
    template_file varchar,
    display_template varchar,
    template varchar,
    main_area_template varchar,
    sub_area_template varchar,
    require_temp_main_cols varchar,
    require_db_main_cols varchar,
    require_temp_sub_cols varchar,
    require_db_sub_cols varchar,
    require_temp_sub_sum_cols varchar,
    require_db_sub_sum_cols varchar,
    qx varchar,
    enabled varchar(255),
    is_default varchar(255),
    is_print varchar(255),
    is_excel varchar(255),
    lrr varchar(255),
    lrsj varchar(255)
);

create table xt_print_template_history (
    id varchar(255) primary key,
    template_id varchar,
    modul_id varchar(255),
    is_current varchar(255),
    title varchar(255),
    coment varchar,
    params varchar,
    item_order int,
    template_file varchar,
    display_template varchar,
    template varchar,
    main_area_template varchar,
    sub_area_template varchar,
    require_temp_main_cols varchar,
    require_db_main_cols varchar,
    require_temp_sub_cols varchar,
    require_db_sub_cols varchar,
    require_temp_sub_sum_cols varchar,
    require_db_sub_sum_cols varchar,
    qx varchar,
    enabled varchar(255),
    is_default varchar(255),
    is_print varchar(255),
    is_excel varchar(255),
    lrr varchar(255),
    lrsj varchar(255)
);

create table xt_qxz (
    id varchar(255) primary key,
    name varchar(255),
    enabled varchar(255),
    qxz_start_time varchar(255),
    qxz_end_time varchar(255),
    qxz_week varchar(255)
);

create table xt_qxz_bill_qx (
    id varchar(255) primary key,
    qxz_id varchar(255),
    modul_id varchar(255),
    area_id varchar(255),
    item_name varchar(255),
    opt varchar(255)
);

create table xt_qxz_qx (
    id varchar(255) primary key,
    qxz_id varchar(255),
    modul_id varchar(255),
    data_qx varchar,
    data_tdbmsqx varchar,
    data_tdbmqxlx varchar(255),
    limitdays varchar(255),
    filter varchar
);

create table xt_qxz_qx_items (
    id varchar(255) primary key,
    forbid_items varchar
);

create table xt_recemessagelist (
    id varchar(255) primary key,
    type varchar(255),
    title varchar(255),
    content varchar,
    attachement varchar,
    address varchar,
    recetime varchar(255),
    srcid varchar(255)
);

create table xt_sequence (
    tablename varchar(255),
    shortname varchar(255),
    lsh int
);

create table xt_sql_bak (
    id varchar(255) primary key,
    sqlbak varchar,
    pagestart varchar(255),
    jlrq varchar(255),
    items varchar,
    sqlbaksum varchar
);

create table xt_sys_name_reg (
    id varchar(255) primary key,
    name_title varchar(255)
);

create table xt_table_other_relation (
    id varchar(255) primary key,
    table_name varchar(255),
    table_type varchar(255),
    title varchar(255),
    table_col_name varchar(255),
    col_values varchar,
    link_addr varchar,
    remark varchar
);

create table xt_table_relation (
    id varchar(255) primary key,
    main_table_name varchar(255),
    main_col_name varchar(255),
    sub_table_name varchar(255),
    sub_table_col_name varchar(255),
    main_name_col_name varchar(255),
    relation_title varchar(255),
    main_items varchar,
    sub_items varchar,
    main_delete_control varchar(255)
);

create table xt_tables (
    id varchar(255) primary key,
    table_name varchar(255),
    display_name varchar(255),
    enabled_control varchar(255),
    shbz varchar(255),
    jzbz varchar(255),
    jlbz varchar(255),
    xgbz varchar(255),
    zdbz varchar(255),
    autokeyword varchar,
    jiezbz varchar(255),
    qykz varchar(255),
    name_col varchar(255),
    date_col varchar(255),
    log_cols varchar,
    ywybz varchar(255),
    ywbm_col_title varchar(255),
    ywy_col_title varchar(255),
    czbz varchar(255),
    cpfzhs varchar(255),
    hzbz varchar(255),
    gbbz varchar(255),
    hongzibz varchar(255),
    zycols varchar,
    type varchar(255),
    print_type varchar(255),
    print_lines varchar(255),
    print_cols varchar,
    headers varchar,
    footers varchar,
    workflow_titles varchar,
    workflow_filters varchar,
    is_workflow varchar(255),
    list_define_name varchar(255),
    table_type varchar(255),
    printbz varchar(255),
    description varchar
);

create table xt_tables_define (
    id varchar(255) primary key,
    table_name varchar(255),
    row_index int,
    colume_name varchar(255),
    display_name varchar(255),
    colume_type varchar(255),
    default_value varchar,
    is_required varchar(255),
    is_unique varchar(255),
    is_index varchar(255),
    is_primary varchar(255),
    is_readonly varchar(255),
    is_hidden varchar(255),
    item_no_source_id varchar(255),
    item_option_source_id varchar(255),
    is_qx_bm varchar(255),
    is_qx_ry varchar(255),
    is_add varchar(255),
    is_update varchar(255),
    is_detail varchar(255),
    is_list varchar(255),
    is_list_keyword_item varchar,
    is_list_filter varchar,
    is_list_order varchar(255),
    list_order_type varchar(255),
    enabled varchar(255) default '1',
    xtdefaultdefine varchar(255),
    finaldefine varchar(255),
    multicolumn_unique varchar(255),
    bdxmlx varchar(255),
    datedemo varchar(255),
    autokeyword varchar,
    is_required_sum varchar(255),
    upload_main_col_name varchar(255),
    upload_main_col_title varchar(255),
    upload_main_col_type varchar(255),
    decimal_num varchar(255),
    item_option_source_name varchar(255),
    is_pyzj varchar(255),
    is_total_line varchar(255),
    col_line varchar(255),
    sf_tjssfz varchar(255),
    is_print varchar(255),
    autocomplete_type varchar(255),
    is_default_filter varchar,
    is_default_list varchar,
    is_default_count varchar,
    is_default_count_header varchar,
    list_value_template varchar,
    detail_value_template varchar,
    is_sub_default_filter varchar,
    is_sub_list varchar(255),
    sys_item_type varchar(255) default '',
    user_define_name varchar(255),
    allow_shenhe_modify varchar(255)
);

create table xt_tables_define_sys_item (
    id varchar(255) primary key,
    table_name varchar(255),
    row_index int,
    colume_name varchar(255),
    display_name varchar(255),
    colume_type varchar(255),
    default_value varchar,
    is_required varchar(255),
    is_unique varchar(255),
    is_index varchar(255),
    is_primary varchar(255),
    is_readonly varchar(255),
    is_hidden varchar(255),
    item_no_source_id varchar(255),
    item_option_source_id varchar(255),
    is_qx_bm varchar(255),
    is_qx_ry varchar(255),
    is_add varchar(255),
    is_update varchar(255),
    is_detail varchar(255),
    is_list varchar(255),
    is_list_keyword_item varchar,
    is_list_filter varchar,
    is_list_order varchar(255),
    list_order_type varchar(255),
    enabled varchar(255),
    xtdefaultdefine varchar(255),
    finaldefine varchar(255),
    multicolumn_unique varchar(255),
    bdxmlx varchar(255),
    datedemo varchar(255),
    autokeyword varchar,
    is_required_sum varchar(255),
    upload_main_col_name varchar(255),
    upload_main_col_title varchar(255),
    upload_main_col_type varchar(255),
    decimal_num varchar(255),
    item_option_source_name varchar(255),
    is_pyzj varchar(255),
    is_total_line varchar(255),
    col_line varchar(255),
    sf_tjssfz varchar(255),
    is_print varchar(255),
    autocomplete_type varchar(255),
    is_default_filter varchar,
    is_default_list varchar,
    is_default_count varchar,
    is_default_count_header varchar,
    list_value_template varchar,
    detail_value_template varchar,
    is_sub_default_filter varchar,
    is_sub_list varchar(255),
    sys_item_type varchar(255),
    user_define_name varchar(255),
    allow_shenhe_modify varchar(255)
);

create table xt_time_qx (
    free_qxz_ids varchar,
    limit_qxz_ids varchar,
    modul_id varchar(255),
    time_range varchar(255)
);

create table xt_treeview_icon (
    icon1 varchar(255),
    icon2 varchar(255),
    name varchar(255)
);

create table xt_triger_copy (
    id varchar(255) primary key,
    source_table varchar(255),
    target_table varchar(255)
);

create table xt_user_preference (
    id varchar(255) primary key,
    no varchar(255),
    rname varchar(255),
    rvalue varchar(255),
    user_id varchar(255)
);

create table xt_uword_define (
    id varchar(255) primary key,
    cxgw varchar,
    father_table_name varchar(255),
    hzbz varchar(255),
    jlbz varchar(255),
    name varchar(255),
    reg_db_script_id varchar,
    shbz varchar(255),
    sjwhgw varchar,
    table_name varchar(255),
    word_template varchar
);

create table xt_uword_define_colume (
    id varchar(255) primary key,
    fid varchar(255),
    row_index int,
    colume_name varchar(255),
    display_name varchar(255),
    colume_type varchar(255),
    decimal_num varchar(255),
    item_type varchar(255),
    is_required varchar(255),
    is_unique varchar(255),
    option_value varchar,
    is_required_sum varchar(255),
    is_create varchar(255),
    xtdefaultdefine varchar(255),
    finaldefine varchar(255),
    item_option_source_id varchar(255),
    numeric_flag varchar(255)
);

create table xt_waitmessagelist (
    id int generated by default as identity primary key,
    type varchar(255),
    title varchar(255),
    content varchar,
    attachment varchar,
    address varchar,
    regtime varchar(255),
    sendcount int,
    lastsendtime varchar(255),
    state varchar(255),
    cz_id varchar(255),
    czbh varchar(255),
    czbm varchar(255)
);

create table xt_warn_define (
    id varchar(255) primary key,
    backgroud_color varchar(255),
    dx_template varchar,
    dxcs varchar(255),
    enabled varchar(255),
    image varchar(255),
    link_color varchar,
    list_id varchar(255),
    receive_qxz varchar,
    receive_special_person_col varchar(255),
    scheme_id varchar(255),
    sczxsj varchar(255),
    sf_dx varchar(255),
    sf_qryj varchar(255),
    sf_sczx varchar(255),
    sf_tx varchar(255),
    sf_xzzx varchar(255),
    sf_youjian varchar(255),
    sfkhgys varchar(255),
    table_name varchar(255),
    tx_template varchar,
    txcs varchar(255),
    warn_level varchar(255),
    warn_title varchar(255),
    word_color varchar(255),
    xgrxnrzx varchar(255),
    xtdszx varchar(255),
    xtkcythxx varchar(255),
    yj_template varchar,
    yj_title_template varchar,
    yjcs varchar(255),
    yjzxjg varchar(255)
);

create table xt_warn_level_define (
    backgroud_color varchar(255),
    code varchar(255),
    image varchar(255),
    link_color varchar,
    name varchar(255),
    word_color varchar(255)
);

create table xt_warn_result (
    id varchar(255) primary key,
    table_name varchar(255),
    warn_title varchar(255),
    warn_level varchar(255),
    yjrq varchar(255),
    yjsj varchar(255),
    tx_template varchar,
    dx_template varchar,
    yj_title_template varchar,
    yj_template varchar,
    type varchar(255),
    bmids varchar,
    ryids varchar,
    kh_id varchar(255),
    gys_id varchar(255),
    yw_id varchar(255),
    yj_id varchar(255),
    ywbm_mc varchar(255),
    ywy_mc varchar(255),
    ywbm_id varchar(255),
    ywy_id varchar(255)
);

create table xt_wf_bill (
    id varchar(255) primary key,
    table_name varchar(255),
    table_title varchar(255),
    data_id varchar(255),
    djh varchar(255),
    level varchar(255),
    level_title varchar(255),
    shrs varchar(255),
    shmcs varchar(255),
    tjr varchar(255),
    tjbm varchar(255),
    tjrq varchar(255),
    tjsj varchar(255),
    is_enabled varchar(255)
);

create table xt_wf_define (
    id varchar(255) primary key,
    table_name varchar(255),
    is_enabled varchar(255),
    is_message varchar,
    is_sms varchar(255),
    is_email varchar(255),
    message_template varchar,
    sms_template varchar,
    email_title_template varchar,
    email_template varchar,
    filter1_column varchar,
    filter2_column varchar,
    bz varchar(255)
);

create table xt_wf_define_sub (
    id varchar(255) primary key,
    table_name varchar(255),
    level varchar(255),
    type varchar(255),
    title varchar(255),
    button varchar(255),
    shr_id varchar(255),
    shr_mc varchar(255),
    shbm_id varchar(255),
    shbm_mc varchar(255),
    is_user_filter1 varchar,
    filter_value1 varchar,
    filter_value2 varchar,
    is_user_filter2 varchar,
    filter_value3 varchar,
    xt_filter varchar,
    bz varchar(255),
    isend varchar(255),
    end_filter varchar
);

create table xt_wf_log (
    id varchar(255) primary key,
    table_name varchar(255),
    table_title varchar(255),
    data_id varchar(255),
    level varchar(255),
    level_title varchar(255),
    type varchar(255),
    shjg varchar(255),
    shyj varchar,
    shr varchar(255),
    shbm varchar(255),
    shrq varchar(255),
    shsj varchar(255),
    next_level varchar(255),
    next_title varchar(255)
);

create table xt_xtxx (
    yxq varchar(255),
    firstrun varchar(255)
);

create table xt_yh (
    id varchar(255) primary key,
    zhanghao varchar(255),
    name varchar(255),
    bm_id varchar(255),
    enabled varchar(255),
    password varchar(255),
    ip varchar(255),
    sj varchar(255),
    email varchar(255),
    expiredate varchar(255),
    yh_start_time varchar(255),
    yh_end_time varchar(255),
    yh_week varchar(255),
    lastlogintime varchar(255),
    ukey varchar(255),
    is_ukey varchar(255)
);

create table xt_yh_qxz (
    id varchar(255) primary key,
    yh_id varchar(255),
    qxz_id varchar(255)
);

create table xt_ywzd_template (
    id varchar(255) primary key,
    title varchar(255),
    ywb_name varchar(255),
    djh_col_name varchar(255),
    rq_col_name varchar(255),
    filter varchar,
    source_cols varchar,
    target_cols varchar,
    autokeyword varchar
);

create table xt_ywzd_template_sub (
    id varchar(255) primary key,
    fid varchar(255),
    source_cols varchar,
    target_cols varchar
);

-- ---------------------------------------------------------------------------
-- views
-- ---------------------------------------------------------------------------

-- view_table_type: every table and view of the database (sysobjects in the product): name, 'TABLE' or 'VIEW'
create view view_table_type as
select cast(table_name as varchar_ignorecase(255)) name,
       cast(case when table_type = 'VIEW' then 'VIEW' else 'TABLE' end as varchar_ignorecase(10)) table_type
from information_schema.tables
where lower(table_schema) = 'public';

-- view_sys_table_colums: the columns of every table and view (syscolumns in the product)
create view view_sys_table_colums as
select cast(table_name as varchar_ignorecase(255)) table_name,
       cast(column_name as varchar_ignorecase(255)) colume_name
from information_schema.columns
where lower(table_schema) = 'public';

-- view_xt_yh_have_qx: users with each enabled role they hold (LoginUser.checkCredentials, alerts, messages)
create view view_xt_yh_have_qx as
select y.id, y.zhanghao, y.name, y.bm_id, y.enabled, y.password, y.ip, y.sj, y.email, y.expiredate,
       y.yh_start_time, y.yh_end_time, y.yh_week, y.lastlogintime,
       q.id qxz_id, q.name qxz_name, q.qxz_start_time, q.qxz_end_time, q.qxz_week
from xt_yh y
join xt_yh_qxz yq on yq.yh_id = y.id
join xt_qxz q on q.id = yq.qxz_id and q.enabled = '1';

-- view_yw_table_type: the business tables registered in the designer (xt_tables) whose modules it has generated
-- (xt_modul.table_name): WordDefine, ExcelImporter and FinancialReportManager ask it whether a table is built already
create view view_yw_table_type as
select table_name, display_name, table_type from xt_tables where table_name in (select table_name from xt_modul);

-- view_all_business_search_table: business tables searched by SmsService (designer tables that are not system tables)
create view view_all_business_search_table as
select table_name from xt_tables where table_name not like 'xt\_%';

-- v_xt_modul_button_title: each module (button) with the title of its bill and its type order (role permission pages)
create view v_xt_modul_button_title as
select m.id, m.table_name, t.display_name bill_title, m.modul_name button_title, mt.code_order
from xt_modul m
left join xt_tables t on t.table_name = m.table_name
left join xt_modul_type mt on mt.id = m.modul_type;

-- view_bill_manage: bills with the modules that show them (Serve: template names)
create view view_bill_manage as
select b.id, m.modul_name, b.bill_name
from xt_bills b
left join xt_modul m on m.display_bill_id = b.id;

-- view_bill_relate: source and target tables of the bill copies, with their titles and number columns
create view view_bill_relate as
select c.source_table, s.display_name source_title, c.target_table, t.display_name target_title,
       t.name_col target_no_item, s.name_col source_no_item
from xt_bill_copy c
left join xt_tables s on s.table_name = c.source_table
left join xt_tables t on t.table_name = c.target_table;

-- view_user_code: the user-maintained code groups (OptionSourceService)
create view view_user_code as
select id, group_name from xt_option_group;

-- view_xt_table_other_relation_relate_table_name: tables holding the key column of each other-relation
create view view_xt_table_other_relation_relate_table_name as
select distinct r.table_name, r.table_col_name, d.table_name relate_table_name
from xt_table_other_relation r
join xt_tables_define d on d.colume_name = r.table_col_name and d.table_name <> r.table_name;

-- view_relation_qx_control_display: relation permission control of list display; no source table is known, empty
create view view_relation_qx_control_display as
select cast('' as varchar(255)) table_name, cast('' as varchar(255)) colume_name, cast('' as varchar(255)) relatetable_name
from xt_xtxx where 1 = 0;

-- view_xt_bill_tree_relate: tree relations between bills; no source table is known, empty
create view view_xt_bill_tree_relate as
select cast('' as varchar(255)) source_table, cast('' as varchar(255)) target_table,
       cast('' as varchar) source_to_target_filter, cast('' as varchar) target_to_source_filter
from xt_xtxx where 1 = 0;

-- view_need_creat_batch_*_tables: designer tables whose flag asks for a batch function that xt_batch_bill lacks (BatchSqlBuilder)
create view view_need_creat_batch_shpi_tables as
select table_name from xt_tables where shbz = '1' and table_name || '_ps' not in (select id from xt_batch_bill);

create view view_need_creat_batch_jizhang_tables as
select table_name from xt_tables where jzbz = '1' and table_name || '_pjz' not in (select id from xt_batch_bill);

create view view_need_creat_batch_hezhun_tables as
select table_name from xt_tables where hzbz = '1' and table_name || '_phz' not in (select id from xt_batch_bill);

create view view_need_creat_batch_guanbi_tables as
select table_name from xt_tables where gbbz = '1' and table_name || '_pgb' not in (select id from xt_batch_bill);

-- view_ywzd_bill: YwzdTemplateCache.rebuildView drops and recreates it from xt_ywzd_template; this is its empty form
create view view_ywzd_bill as
select cast('' as varchar(255)) template_id, cast('' as varchar(255)) title, cast('' as varchar(255)) bill_id,
       cast('' as varchar(255)) djh, cast('' as varchar(255)) rq
from xt_xtxx where 1 = 0;

-- view_cw_mjkmbh: the leaf (末级) subject codes of cw_kjkm, codes no other code starts with (Serve getKm_*QryTemplate)
create view view_cw_mjkmbh as
select a.kmbh
from cw_kjkm a
where not exists (select 1 from cw_kjkm b where b.kmbh <> a.kmbh and b.kmbh like a.kmbh || '%');

-- view_cw_kmhzz: subject summary per year (nd) and month (yf) from the ledger cw_kmmxz, rolled up to every subject of
-- cw_kjkm (codes starting with its code), debit positive as ReportBuilder reads it: qcye = year opening (jllx '1') plus
-- the voucher lines (jllx '2') of the earlier months, jfje/dfje = the month's voucher lines, qmye = qcye + jfje - dfje
-- (ReportBuilder.buildAccountBalanceReport, FormulaExpression)
create view view_cw_kmhzz as
select p.nd, p.yf, k.kmbh,
       coalesce((select sum(case when m.jllx = '1' then coalesce(m.ye, 0) else coalesce(m.jfje, 0) - coalesce(m.dfje, 0) end)
                 from cw_kmmxz m
                 where m.kmbh like k.kmbh || '%' and m.nd = p.nd
                   and (m.jllx = '1' or (m.jllx = '2' and m.yf < p.yf))), 0) qcye,
       coalesce((select sum(m.jfje) from cw_kmmxz m
                 where m.kmbh like k.kmbh || '%' and m.nd = p.nd and m.yf = p.yf and m.jllx = '2'), 0) jfje,
       coalesce((select sum(m.dfje) from cw_kmmxz m
                 where m.kmbh like k.kmbh || '%' and m.nd = p.nd and m.yf = p.yf and m.jllx = '2'), 0) dfje,
       coalesce((select sum(case when m.jllx = '1' then coalesce(m.ye, 0) else coalesce(m.jfje, 0) - coalesce(m.dfje, 0) end)
                 from cw_kmmxz m
                 where m.kmbh like k.kmbh || '%' and m.nd = p.nd
                   and (m.jllx = '1' or (m.jllx = '2' and m.yf <= p.yf))), 0) qmye
from cw_kjkm k
cross join (select distinct nd, yf from cw_kmmxz) p;

-- view_qd_qdxsd_sub_defaultvalue: default lines of a new qd_qdxsd bill (Serve, qd_qdxsd_addModul selects the sub area's
-- columns from it, order by row_index); the sub table and its columns come from the designer and no source is known, empty
create view view_qd_qdxsd_sub_defaultvalue as
select cast('' as varchar(255)) id, cast('' as varchar(255)) fid, cast(0 as int) row_index
from xt_xtxx where 1 = 0;

-- ---------------------------------------------------------------------------
-- seeds: only the rows that starting the program and logging in need
-- ---------------------------------------------------------------------------

-- the system row: a 30-day trial; LoginUser.remainingDays turns '30' into an expiry date and writes firstrun at the first login
insert into xt_xtxx (yxq, firstrun) values ('30', '');

-- the head-office department of the administrator (LoginUser checks xt_bm.enabled = '1'); ids are 3 characters per level
insert into xt_bm (id, name, short_name, enabled, code_order) values ('001', '总部', '', '1', 1);

-- the administrator account: admin / admin (password = upper-case MD5, PasswordCodec.encode); ip '' = any address
insert into xt_yh (id, zhanghao, name, bm_id, enabled, password, ip, sj, email, expiredate,
                   yh_start_time, yh_end_time, yh_week, lastlogintime, ukey, is_ukey)
values ('1', 'admin', '系统管理员', '001', '1', '21232F297A57A5A743894A0E4A801FC3', '', '', '', '',
        '', '', '', '', '', '0');

-- the administrator role: id 'admin' is the role the designer grants every module it creates (BillPrinter, BatchSqlBuilder ...)
insert into xt_qxz (id, name, enabled, qxz_start_time, qxz_end_time, qxz_week) values ('admin', '系统管理员', '1', '', '', '');

-- the administrator holds the administrator role (LoginUser.getRoleIds, view_xt_yh_have_qx)
insert into xt_yh_qxz (id, yh_id, qxz_id) values ('1', '1', 'admin');

-- the enabled states (group 启用类型): the department trees (MenuTreeBuilder: getYhBmTreeleft, getBmTreeleft) join xt_bm.enabled to them
insert into xt_inneroption_code (code_order, code_title, code_value, enabled, group_name, ischild) values
       (1, '启用', '1', '1', '启用类型', '1'),
       (2, '禁用', '0', '1', '启用类型', '1');

-- the definitions of the user and role tables (TableDefine reads xt_tables, xt_tables_define): the designer's
-- autoCreatBill builds from them the user and role bills that YhBillActionInsert / YhBillActionUpdate save through
insert into xt_tables (id, table_name, display_name, enabled_control, shbz, jzbz, jlbz, xgbz, zdbz, autokeyword, jiezbz, qykz, name_col, date_col, log_cols, ywybz, ywbm_col_title, ywy_col_title, czbz, cpfzhs, hzbz, gbbz, hongzibz, zycols, type, print_type, print_lines, print_cols, headers, footers, workflow_titles, workflow_filters, is_workflow, list_define_name, table_type, printbz, description) values
       ('xt_yh', 'xt_yh', '用户', '0', '0', '0', '0', '0', '0', '', '0', '0', 'name', '', '', '0', '', '', '0', '0', '0', '0', '0', '', '1', '', '', '', '', '', '', '', '0', '', '1', '0', ''),
       ('xt_qxz', 'xt_qxz', '权限组', '0', '0', '0', '0', '0', '0', '', '0', '0', 'name', '', '', '0', '', '', '0', '0', '0', '0', '0', '', '1', '', '', '', '', '', '', '', '0', '', '1', '0', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, is_index, is_primary, is_readonly, is_hidden, item_no_source_id, item_option_source_id, is_qx_bm, is_qx_ry, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, list_order_type, enabled, xtdefaultdefine, finaldefine, multicolumn_unique, bdxmlx, datedemo, autokeyword, is_required_sum, upload_main_col_name, upload_main_col_title, upload_main_col_type, decimal_num, item_option_source_name, is_pyzj, is_total_line, col_line, sf_tjssfz, is_print, autocomplete_type, is_default_filter, is_default_list, is_default_count, is_default_count_header, list_value_template, detail_value_template, is_sub_default_filter, is_sub_list, sys_item_type, user_define_name, allow_shenhe_modify) values
       ('xt_yh_id', 'xt_yh', 1, 'id', '编号', '1', '', '0', '0', '0', '1', '0', '1', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_yh_zhanghao', 'xt_yh', 2, 'zhanghao', '帐号', '1', '', '1', '1', '0', '0', '0', '0', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_yh_name', 'xt_yh', 3, 'name', '姓名', '1', '', '1', '0', '0', '0', '0', '0', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_yh_bm_id', 'xt_yh', 4, 'bm_id', '部门', '1', '', '1', '0', '0', '0', '0', '0', '', '000', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '030', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_yh_enabled', 'xt_yh', 5, 'enabled', '启用', '1', '', '1', '0', '0', '0', '0', '0', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_yh_sj', 'xt_yh', 6, 'sj', '手机', '1', '', '0', '0', '0', '0', '0', '0', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_yh_email', 'xt_yh', 7, 'email', '电子邮件', '1', '', '0', '0', '0', '0', '0', '0', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_qxz_id', 'xt_qxz', 1, 'id', '编号', '1', '', '0', '0', '0', '1', '0', '1', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_qxz_name', 'xt_qxz', 2, 'name', '权限组名称', '1', '', '1', '1', '0', '0', '0', '0', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0'),
       ('xt_qxz_enabled', 'xt_qxz', 3, 'enabled', '启用', '1', '', '1', '0', '0', '0', '0', '0', '', '', '0', '0', '1', '1', '1', '1', '1', '1', '1', '', '1', '', '', '', '020', '', '', '0', '', '', '', '0', '', '0', '0', '', '', '1', '', '0', '1', '0', '0', '', '', '0', '0', '', '', '0');

-- the module type of the list modules below (ModulTypeRegistry; BillPrinter gives list modules type '3')
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('3', '列表', '1', '1', '', '', 3);
-- 单据工具条按钮的标题（xt_bill_modul_define 经 xt_modul.modul_type 取 name）
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('0', '新增', '1', '1', '', '', 0);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('1', '修改', '1', '1', '', '', 1);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('2', '删除', '1', '1', '', '', 2);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('4', '详情', '1', '1', '', '', 4);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('9', '审核', '1', '1', '', '', 9);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('10', '弃审', '1', '1', '', '', 10);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('11', '记账', '1', '1', '', '', 11);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('12', '取消记账', '1', '1', '', '', 12);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('28', '启用', '1', '1', '', '', 28);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('29', '禁用', '1', '1', '', '', 29);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('40', '核准', '1', '1', '', '', 40);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('41', '取消核准', '1', '1', '', '', 41);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('42', '关闭', '1', '1', '', '', 42);
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values ('43', '取消关闭', '1', '1', '', '', 43);

-- the modules the system menu links to: the list pages of users, departments, roles and preferences
insert into xt_modul (id, modul_name, pages, script_function, link_addr, pk_index, filter, display_bill_id, display_bill_type,
                      modul_type, next_modul_id, xtbz, xtqykz, is_bill_item_qx, table_name, return_modul_id)
values ('xt_yh_listModul', '用户管理', '', '', '/emadmin/jsp/common/list.jsp', '0', '', 'xt_yh_List', '1', '3', '', '1', '', '1', 'xt_yh', ''),
       ('xt_bm_listModul', '部门管理', '', '', '/emadmin/jsp/common/list.jsp', '0', '', 'xt_bm_List', '1', '3', '', '1', '', '1', 'xt_bm', ''),
       ('xt_qxz_listModul', '权限组管理', '', '', '/emadmin/jsp/common/list.jsp', '0', '', 'xt_qxz_List', '1', '3', '', '1', '', '1', 'xt_qxz', ''),
       ('xt_preference_listModul', '系统参数', '', '', '/emadmin/jsp/common/list.jsp', '0', '', 'xt_preference_List', '1', '3', '', '1', '', '1', 'xt_preference', '');

-- the menu tree (3 characters per level, MenuBuilder): 系统管理 > 用户管理, 部门管理, 权限组管理, 系统参数
insert into xt_menu_tree (id, name, modul_id, is_doc) values
       ('100', '系统管理', '', '0'),
       ('100100', '用户管理', 'xt_yh_listModul', '0'),
       ('100110', '部门管理', 'xt_bm_listModul', '0'),
       ('100120', '权限组管理', 'xt_qxz_listModul', '0'),
       ('100130', '系统参数', 'xt_preference_listModul', '0');

-- the administrator role may use these modules with all data (data_qx '4'): MenuBuilder and PermissionChecker read xt_qxz_qx
insert into xt_qxz_qx (id, qxz_id, modul_id, data_qx, data_tdbmsqx, data_tdbmqxlx, limitdays, filter) values
       ('admin_xt_yh_listModul', 'admin', 'xt_yh_listModul', '4', '', '', '', ''),
       ('admin_xt_bm_listModul', 'admin', 'xt_bm_listModul', '4', '', '', '', ''),
       ('admin_xt_qxz_listModul', 'admin', 'xt_qxz_listModul', '4', '', '', '', ''),
       ('admin_xt_preference_listModul', 'admin', 'xt_preference_listModul', '4', '', '', '', '');

-- the menu root title (code_value, MenuBuilder) and the system name (code_title, RSService)
insert into xt_option_code (id, group_name, code_value, code_title, code_order, alter_value, ischild, enabled, autokeyword)
values ('000001', '系统参数', '主菜单', '管理系统', 1, '', '1', '1', '');
-- the list pages' trial row (ListPageBuilder.renderList): code_title '0' until the first list is shown, then its start time;
-- code_order - 100 is the number of days (30, as the trial of LoginUser); without the row the product counts as expired
insert into xt_option_code (id, group_name, code_value, code_title, code_order, alter_value, ischild, enabled, autokeyword)
values ('000777', '系统参数', '000777', '0', 130, '', '0', '1', '');

-- option source '000' (departments): LoginUser.loadUserInfo shows the user's department name through it
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type,
                              xtbz, template, sdzd, ifautoupload, if_must_end_node, is_count_dynamic_group, is_qx,
                              add_bill_modul_id, button_title, relate_option_id, relate_col_name, autokeyword)
values ('000', '部门', 'xt_bm', 'id', 'name', 'id', 'enabled = ''1''', '2', '1', '3,3,3', '', '1', '0', '0', '0', '', '', '', '', '');

-- option source '242' (warehouses, jc_cksz): the inventory pages (getCkChResult, getKcspzInit, getAQKC, getKcQcResult) list it
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type,
                              xtbz, template, sdzd, ifautoupload, if_must_end_node, is_count_dynamic_group, is_qx,
                              add_bill_modul_id, button_title, relate_option_id, relate_col_name, autokeyword)
values ('242', '仓库', 'jc_cksz', 'id', 'ckmc', 'id', '', '1', '1', '', '', '1', '0', '0', '0', '', '', '', '', '');

-- option source 'rs_sz_bb' (shifts, rs_sz_bb): the batch scheduling page (RSService.getPlPbResult) picks the shift from it
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type,
                              xtbz, template, sdzd, ifautoupload, if_must_end_node, is_count_dynamic_group, is_qx,
                              add_bill_modul_id, button_title, relate_option_id, relate_col_name, autokeyword)
values ('rs_sz_bb', '班别', 'rs_sz_bb', 'id', 'mc', 'id', '', '1', '1', '', '', '1', '0', '0', '0', '', '', '', '', '');

-- option source 'jc_hpfl' (goods types, codes of group 货品分类): the opening-stock adjustment (CWService.getKcQcResult, updateKcQc) lists nothing until a type is picked
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type,
                              xtbz, template, sdzd, ifautoupload, if_must_end_node, is_count_dynamic_group, is_qx,
                              add_bill_modul_id, button_title, relate_option_id, relate_col_name, autokeyword)
values ('jc_hpfl', '货品分类', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'enabled = ''1'' and group_name = ''货品分类'' and ischild = ''1''',
        '1', '1', '4', '1', '0', '0', '0', '0', '', '', '', '', '');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, alter_value, ischild, enabled, autokeyword) values
       ('jc_hpfl', '货品分类', '', '', '0', '', '0', '1', '');

-- preferences read at start and login: debug off (Api.loadDebugStatus would insert '1'), session and alert defaults,
-- no V-shield, the default password of new users (AppConfig), SMS off (no company), e-mail through a local SMTP server
-- (MessageServer: host only; the port comes from the system property mail.smtp.port, e.g. -Dmail.smtp.port=3025)
insert into xt_preference (id, name, title, value, discription, xtbz, ssbm, ssry, autokeyword) values
       ('is_debug', 'is_debug', '是否切换到调试模式', '0', '切换到调试模式可供程序员进行BUG的跟踪，但会略微影响系统效率', '1', '', '', ''),
       ('session_invalidate', 'session_invalidate', '会话失效时间(秒)', '600', '', '1', '', '', ''),
       ('alert_days', 'alert_days', '到期提前提醒天数', '5', '', '1', '', '', ''),
       ('is_ukey', 'is_ukey', '是否使用V盾登录', '0', '', '1', '', '', ''),
       ('用户默认密码', '用户默认密码', '用户默认密码', '111111', '', '1', '', '', ''),
       ('sms_company', 'sms_company', '短信公司', '', '为空时不发送短信', '1', '', '', ''),
       ('sms_server', 'sms_server', '短信接口地址', 'http://127.0.0.1:9/sms', '', '1', '', '', ''),
       ('sms_account', 'sms_account', '短信账号', '', '', '1', '', '', ''),
       ('sms_password', 'sms_password', '短信密码', '', '', '1', '', '', ''),
       ('sms_send_time1', 'sms_send_time1', '短信发送开始时间', '', '', '1', '', '', ''),
       ('sms_send_time2', 'sms_send_time2', '短信发送结束时间', '', '', '1', '', '', ''),
       ('email_host', 'email_host', '邮件服务器', '127.0.0.1', '', '1', '', '', ''),
       ('email_user', 'email_user', '邮件账号', 'lfbase', '', '1', '', '', ''),
       ('email_password', 'email_password', '邮件密码', 'lfbase', '', '1', '', '', ''),
       ('email_address', 'email_address', '发件人地址', 'lfbase@localhost', '', '1', '', '', '');

-- the SQL types of the designer's column types (TableDefine.getSqlType: 1 text, 2 real, 3 date, 4 long text, 6 integer);
-- a designer table or financial report table (FinancialReportManager.createReport) is created with them
insert into xt_inneroption_code (code_order, code_title, code_value, enabled, group_name, ischild) values
       (1, 'varchar(255) not null default ''''', '1', '1', 'sqlserverdatatype', '1'),
       (2, 'numeric(19, 8) not null default 0', '2', '1', 'sqlserverdatatype', '1'),
       (3, 'varchar(255) not null default ''''', '3', '1', 'sqlserverdatatype', '1'),
       (4, 'varchar(8000) not null default ''''', '4', '1', 'sqlserverdatatype', '1'),
       (6, 'int not null default 0', '6', '1', 'sqlserverdatatype', '1');

-- backup settings (DatabaseBackupTask.loadBackupConfig at start): automatic backup at 02:00 into ./backup under the working folder
insert into xt_backup (id, backuppath, backuptype, backuptime) values ('001', 'backup', 'auto', '02');

-- log transfer settings (LogService.read/save read and update the row '001'): manual
insert into xt_log_back (id, backuptype, backuptime) values ('001', 'manu', '02');

-- the ENet IP service (EnetIpManager.initConfig at start): off, its addresses on this machine at an unused port
insert into xt_enetip (id, zhanghao, passwd, port, flush, status, addr1, addr2, jxtype, host_ip)
values ('001', '', '', '', '10', '0', 'http://127.0.0.1:9/enetip.jsp', 'http://127.0.0.1:9/enetip.jsp', '0', '');
-- its server list (EnetIpManager.loadServerList inserts this row only when it makes the table itself), on this machine
insert into xt_enetip_server (id, server_name, host) values ('1', '北京③服务器', 'http://127.0.0.1:9/enetip.jsp');


-- job 9: the system bills of departments, code types and codes (ids as the designer's BillPrinter names them; the
-- department id item checks its level code against option source '000', QueryItem.checkLevelCode)
insert into xt_bills (id, bill_name, bill_type, bill_template, qx_bm_cols, qx_ry_cols, xtbz, other_property) values
       ('xt_bm_addBill', 'xt_bm_add', '1', '<table id="bill_main_table" cellspacing="0" class="x_bill_main_table"><tr><td class="x_bill_td_00" align="right">编号:</td><td class="x_bill_td_01"><input type="text" name="control_id_id"></td></tr><tr><td class="x_bill_td_00" align="right">名称:</td><td class="x_bill_td_01"><input type="text" name="control_id_name"></td></tr><tr><td class="x_bill_td_00" align="right">简称:</td><td class="x_bill_td_01"><input type="text" name="control_id_short_name"></td></tr><tr><td class="x_bill_td_00" align="right">启用:</td><td class="x_bill_td_01"><input type="text" name="control_id_enabled"></td></tr><tr><td class="x_bill_td_00" align="right">排序:</td><td class="x_bill_td_01"><input type="text" name="control_id_code_order"></td></tr></table>', '', '', '1', ''),
       ('xt_bm_updateBill', 'xt_bm_update', '2', '<table id="bill_main_table" cellspacing="0" class="x_bill_main_table"><tr><td class="x_bill_td_00" align="right">编号:</td><td class="x_bill_td_01"><input type="text" name="control_id_id"></td></tr><tr><td class="x_bill_td_00" align="right">名称:</td><td class="x_bill_td_01"><input type="text" name="control_id_name"></td></tr><tr><td class="x_bill_td_00" align="right">简称:</td><td class="x_bill_td_01"><input type="text" name="control_id_short_name"></td></tr><tr><td class="x_bill_td_00" align="right">启用:</td><td class="x_bill_td_01"><input type="text" name="control_id_enabled"></td></tr><tr><td class="x_bill_td_00" align="right">排序:</td><td class="x_bill_td_01"><input type="text" name="control_id_code_order"></td></tr></table>', '', '', '1', ''),
       ('xt_option_group_addBill', 'xt_option_group_add', '1', '<table id="bill_main_table" cellspacing="0" class="x_bill_main_table"><tr><td class="x_bill_td_00" align="right">类型名称:</td><td class="x_bill_td_01"><input type="text" name="control_id_group_name"></td></tr><tr><td class="x_bill_td_00" align="right">模板:</td><td class="x_bill_td_01"><input type="text" name="control_id_template"></td></tr><tr><td class="x_bill_td_00" align="right">手动编码:</td><td class="x_bill_td_01"><input type="text" name="control_id_sdzd"></td></tr></table>', '', '', '1', ''),
       ('xt_option_group_updateBill', 'xt_option_group_update', '2', '<table id="bill_main_table" cellspacing="0" class="x_bill_main_table"><tr><td class="x_bill_td_00" align="right">编号:</td><td class="x_bill_td_01"><input type="text" name="control_id_id"></td></tr><tr><td class="x_bill_td_00" align="right">类型名称:</td><td class="x_bill_td_01"><input type="text" name="control_id_group_name"></td></tr><tr><td class="x_bill_td_00" align="right">模板:</td><td class="x_bill_td_01"><input type="text" name="control_id_template"></td></tr><tr><td class="x_bill_td_00" align="right">手动编码:</td><td class="x_bill_td_01"><input type="text" name="control_id_sdzd"></td></tr></table>', '', '', '1', ''),
       ('xt_option_code_addBill', 'xt_option_code_add', '1', '<table id="bill_main_table" cellspacing="0" class="x_bill_main_table"><tr><td class="x_bill_td_00" align="right">代码值:</td><td class="x_bill_td_01"><input type="text" name="control_id_code_value"></td></tr><tr><td class="x_bill_td_00" align="right">代码名称:</td><td class="x_bill_td_01"><input type="text" name="control_id_code_title"></td></tr><tr><td class="x_bill_td_00" align="right">排序:</td><td class="x_bill_td_01"><input type="text" name="control_id_code_order"></td></tr><tr><td class="x_bill_td_00" align="right">启用:</td><td class="x_bill_td_01"><input type="text" name="control_id_enabled"></td></tr></table>', '', '', '1', ''),
       ('xt_option_code_updateBill', 'xt_option_code_update', '2', '<table id="bill_main_table" cellspacing="0" class="x_bill_main_table"><tr><td class="x_bill_td_00" align="right">编号:</td><td class="x_bill_td_01"><input type="text" name="control_id_id"></td></tr><tr><td class="x_bill_td_00" align="right">代码值:</td><td class="x_bill_td_01"><input type="text" name="control_id_code_value"></td></tr><tr><td class="x_bill_td_00" align="right">代码名称:</td><td class="x_bill_td_01"><input type="text" name="control_id_code_title"></td></tr><tr><td class="x_bill_td_00" align="right">排序:</td><td class="x_bill_td_01"><input type="text" name="control_id_code_order"></td></tr><tr><td class="x_bill_td_00" align="right">启用:</td><td class="x_bill_td_01"><input type="text" name="control_id_enabled"></td></tr></table>', '', '', '1', '');
insert into xt_bill_area (id, bill_id, area_id, area_name, area_type, table_name, pk_table_col_name) values
       ('xt_bm_add', 'xt_bm_addBill', 'xt_bm_add', 'xt_bm_addmainarea', '0', 'xt_bm', 'id'),
       ('xt_bm_update', 'xt_bm_updateBill', 'xt_bm_update', 'xt_bm_updatemainarea', '0', 'xt_bm', 'id'),
       ('xt_option_group_add', 'xt_option_group_addBill', 'xt_option_group_add', 'xt_option_group_addmainarea', '0', 'xt_option_group', 'id'),
       ('xt_option_group_update', 'xt_option_group_updateBill', 'xt_option_group_update', 'xt_option_group_updatemainarea', '0', 'xt_option_group', 'id'),
       ('xt_option_code_add', 'xt_option_code_addBill', 'xt_option_code_add', 'xt_option_code_addmainarea', '0', 'xt_option_code', 'id'),
       ('xt_option_code_update', 'xt_option_code_updateBill', 'xt_option_code_update', 'xt_option_code_updatemainarea', '0', 'xt_option_code', 'id');
insert into xt_bill_area_item (id, row_index, table_col_name, area_id, item_name, item_title, is_hidden, is_readonly, is_required,
                               is_required_sum, item_date_format, is_unique, item_level_source_id) values
       ('xt_bm_add_id', 0, 'id', 'xt_bm_add', 'id', '编号', '0', '0', '1', '0', '01', '1', '000'),
       ('xt_bm_add_name', 1, 'name', 'xt_bm_add', 'name', '名称', '0', '0', '1', '0', '01', '0', ''),
       ('xt_bm_add_short_name', 2, 'short_name', 'xt_bm_add', 'short_name', '简称', '0', '0', '0', '0', '01', '0', ''),
       ('xt_bm_add_enabled', 3, 'enabled', 'xt_bm_add', 'enabled', '启用', '0', '0', '0', '0', '01', '0', ''),
       ('xt_bm_add_code_order', 4, 'code_order', 'xt_bm_add', 'code_order', '排序', '0', '0', '0', '0', '02', '0', ''),
       ('xt_bm_update_id', 0, 'id', 'xt_bm_update', 'id', '编号', '0', '1', '1', '0', '01', '1', ''),
       ('xt_bm_update_name', 1, 'name', 'xt_bm_update', 'name', '名称', '0', '0', '1', '0', '01', '0', ''),
       ('xt_bm_update_short_name', 2, 'short_name', 'xt_bm_update', 'short_name', '简称', '0', '0', '0', '0', '01', '0', ''),
       ('xt_bm_update_enabled', 3, 'enabled', 'xt_bm_update', 'enabled', '启用', '0', '0', '0', '0', '01', '0', ''),
       ('xt_bm_update_code_order', 4, 'code_order', 'xt_bm_update', 'code_order', '排序', '0', '0', '0', '0', '02', '0', ''),
       ('xt_option_group_add_group_name', 0, 'group_name', 'xt_option_group_add', 'group_name', '类型名称', '0', '0', '1', '0', '01', '0', ''),
       ('xt_option_group_add_template', 1, 'template', 'xt_option_group_add', 'template', '模板', '0', '0', '1', '0', '01', '0', ''),
       ('xt_option_group_add_sdzd', 2, 'sdzd', 'xt_option_group_add', 'sdzd', '手动编码', '0', '0', '0', '0', '01', '0', ''),
       ('xt_option_group_update_id', 0, 'id', 'xt_option_group_update', 'id', '编号', '0', '1', '1', '0', '01', '1', ''),
       ('xt_option_group_update_group_name', 1, 'group_name', 'xt_option_group_update', 'group_name', '类型名称', '0', '0', '1', '0', '01', '0', ''),
       ('xt_option_group_update_template', 2, 'template', 'xt_option_group_update', 'template', '模板', '0', '0', '1', '0', '01', '0', ''),
       ('xt_option_group_update_sdzd', 3, 'sdzd', 'xt_option_group_update', 'sdzd', '手动编码', '0', '0', '0', '0', '01', '0', ''),
       ('xt_option_code_add_code_value', 0, 'code_value', 'xt_option_code_add', 'code_value', '代码值', '0', '0', '1', '0', '01', '0', ''),
       ('xt_option_code_add_code_title', 1, 'code_title', 'xt_option_code_add', 'code_title', '代码名称', '0', '0', '1', '0', '01', '0', ''),
       ('xt_option_code_add_code_order', 2, 'code_order', 'xt_option_code_add', 'code_order', '排序', '0', '0', '0', '0', '01', '0', ''),
       ('xt_option_code_add_enabled', 3, 'enabled', 'xt_option_code_add', 'enabled', '启用', '0', '0', '0', '0', '01', '0', ''),
       ('xt_option_code_update_id', 0, 'id', 'xt_option_code_update', 'id', '编号', '0', '1', '1', '0', '01', '1', ''),
       ('xt_option_code_update_code_value', 1, 'code_value', 'xt_option_code_update', 'code_value', '代码值', '0', '0', '1', '0', '01', '0', ''),
       ('xt_option_code_update_code_title', 2, 'code_title', 'xt_option_code_update', 'code_title', '代码名称', '0', '0', '1', '0', '01', '0', ''),
       ('xt_option_code_update_code_order', 3, 'code_order', 'xt_option_code_update', 'code_order', '排序', '0', '0', '0', '0', '01', '0', ''),
       ('xt_option_code_update_enabled', 4, 'enabled', 'xt_option_code_update', 'enabled', '启用', '0', '0', '0', '0', '01', '0', '');
-- job 9: the definitions of these bills' tables (TableMetaHelper.getTableInfo, read when a bill is saved, wants both)
insert into xt_tables (id, table_name, display_name, enabled_control, shbz, jzbz, jlbz, xgbz, zdbz, autokeyword) values
       ('xt_bm', 'xt_bm', '部门', '0', '0', '0', '0', '0', '0', '0'),
       ('xt_option_group', 'xt_option_group', '代码类型', '0', '0', '0', '0', '0', '0', '0'),
       ('xt_option_code', 'xt_option_code', '代码', '0', '0', '0', '0', '0', '0', '0');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, is_primary, is_unique, is_hidden,
                              is_readonly, enabled) values
       ('xt_bm_id', 'xt_bm', 1, 'id', '编号', '1', '1', '1', '0', '0', '1'),
       ('xt_bm_name', 'xt_bm', 2, 'name', '名称', '1', '0', '0', '0', '0', '1'),
       ('xt_bm_short_name', 'xt_bm', 3, 'short_name', '简称', '1', '0', '0', '0', '0', '1'),
       ('xt_bm_enabled', 'xt_bm', 4, 'enabled', '启用', '1', '0', '0', '0', '0', '1'),
       ('xt_bm_code_order', 'xt_bm', 5, 'code_order', '排序', '6', '0', '0', '0', '0', '1'),
       ('xt_option_group_id', 'xt_option_group', 1, 'id', '编号', '1', '1', '1', '0', '0', '1'),
       ('xt_option_group_group_name', 'xt_option_group', 2, 'group_name', '类型名称', '1', '0', '0', '0', '0', '1'),
       ('xt_option_group_template', 'xt_option_group', 3, 'template', '模板', '1', '0', '0', '0', '0', '1'),
       ('xt_option_group_sdzd', 'xt_option_group', 4, 'sdzd', '手动编码', '1', '0', '0', '0', '0', '1'),
       ('xt_option_code_id', 'xt_option_code', 1, 'id', '编号', '1', '1', '1', '0', '0', '1'),
       ('xt_option_code_code_value', 'xt_option_code', 2, 'code_value', '代码值', '1', '0', '0', '0', '0', '1'),
       ('xt_option_code_code_title', 'xt_option_code', 3, 'code_title', '代码名称', '1', '0', '0', '0', '0', '1'),
       ('xt_option_code_code_order', 'xt_option_code', 4, 'code_order', '排序', '1', '0', '0', '0', '0', '1'),
       ('xt_option_code_enabled', 'xt_option_code', 5, 'enabled', '启用', '1', '0', '0', '0', '0', '1');
-- job 9: their modules; Bill_List_XT_M146 is the code list that the code-type tree links to (OptionTreeScript)
insert into xt_modul (id, modul_name, pages, script_function, link_addr, pk_index, filter, display_bill_id, display_bill_type,
                      modul_type, next_modul_id, xtbz, xtqykz, is_bill_item_qx, table_name, return_modul_id) values
       ('xt_bm_addModul', '新增部门', '', '', '/emadmin/jsp/common/add.jsp', '0', '', 'xt_bm_addBill', '0', '0', 'xt_bm_detailModul', '1', '', '1', 'xt_bm', ''),
       ('xt_bm_modifyModul', '部门修改', '', '', '/emadmin/jsp/common/edit.jsp', '0', '', 'xt_bm_updateBill', '0', '1', 'xt_bm_detailModul', '1', '', '1', 'xt_bm', ''),
       ('xt_option_group_addModul', '新增代码类型', '', '', '/emadmin/jsp/common/add.jsp', '0', '', 'xt_option_group_addBill', '0', '0', '', '1', '', '1', 'xt_option_group', ''),
       ('xt_option_group_modifyModul', '代码类型修改', '', '', '/emadmin/jsp/common/edit.jsp', '0', '', 'xt_option_group_updateBill', '0', '1', '', '1', '', '1', 'xt_option_group', ''),
       ('xt_option_code_addModul', '新增代码', '', '', '/emadmin/jsp/common/add.jsp', '0', '', 'xt_option_code_addBill', '0', '0', 'Bill_List_XT_M146', '1', '', '1', 'xt_option_code', ''),
       ('xt_option_code_modifyModul', '代码修改', '', '', '/emadmin/jsp/common/edit.jsp', '0', '', 'xt_option_code_updateBill', '0', '1', 'Bill_List_XT_M146', '1', '', '1', 'xt_option_code', ''),
       ('Bill_List_XT_M146', '代码列表', '', '', '/emadmin/jsp/common/list.jsp', '0', '', 'xt_option_code_list', '1', '3', '', '1', '', '1', 'xt_option_code', '');
-- job 9: the administrator role may use the code list with all data (PermissionChecker.buildDataFilter)
insert into xt_qxz_qx (id, qxz_id, modul_id, data_qx, data_tdbmsqx, data_tdbmqxlx, limitdays, filter) values
       ('admin_Bill_List_XT_M146', 'admin', 'Bill_List_XT_M146', '4', '', '', '', '');
-- job 9: the code list (getDmListTemplate narrows it to the codes under the chosen code type); default_items holds
-- xt_list_item ids, as the list page's column choice does (ListItem.sortBySelected)
insert into xt_list (id, list_title, table_names, default_filter, other_property, qx_bm_cols, qx_ry_cols, enabled_control, default_items,
                     ifdisplayadvanceselect, ifdisplay_favorite, ifdisplay_item_select, ifdisplay_hot, ifsetup_filter, ifdisplay_group,
                     iflist_item_order, xtbz, displayrowsperpage, printrowsperpage)
values ('xt_option_code_list', '代码列表', 'xt_option_code', '', '', '', '', '',
        'xt_option_code_list_code_value,xt_option_code_list_code_title,xt_option_code_list_code_order,xt_option_code_list_enabled',
        '', '', '', '', '', '', '', '1', '20', '20');
insert into xt_list_item (id, list_id, row_index, item_type, table_name, table_col_name, item_title, function_name, is_primary_key,
                          is_hidden, is_nowrap, item_width, other_property, item_data_type, item_option_id, is_required_sum, decimal_num,
                          list_value_template) values
       ('xt_option_code_list_id', 'xt_option_code_list', 0, '', 'xt_option_code', 'id', '编号', '', '1', '0', '', '', ' nowrap', '1', '', '0', '0', ''),
       ('xt_option_code_list_code_value', 'xt_option_code_list', 10, '', 'xt_option_code', 'code_value', '代码值', '', '0', '0', '', '', ' nowrap', '1', '', '0', '0', ''),
       ('xt_option_code_list_code_title', 'xt_option_code_list', 20, '', 'xt_option_code', 'code_title', '代码名称', '', '0', '0', '', '', ' nowrap', '1', '', '0', '0', ''),
       ('xt_option_code_list_code_order', 'xt_option_code_list', 30, '', 'xt_option_code', 'code_order', '排序', '', '0', '0', '', '', ' nowrap', '1', '', '0', '0', ''),
       ('xt_option_code_list_enabled', 'xt_option_code_list', 40, '', 'xt_option_code', 'enabled', '启用', '', '0', '0', '', '', ' nowrap', '1', '', '0', '0', '');

-- option source '010' (是否): the multi-module delete page asks per table whether to delete its definition too
-- (BillCopyRowsHtml's delete_define_i, default '1'; Serve.MultyModulDelete reads it for every checked table)
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type,
                              xtbz, template, sdzd, ifautoupload, if_must_end_node, is_count_dynamic_group, is_qx,
                              add_bill_modul_id, button_title, relate_option_id, relate_col_name, autokeyword)
values ('010', '是否', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'enabled = ''1'' and group_name = ''是否'' and ischild = ''1''',
        '1', '1', '4', '1', '0', '0', '0', '0', '', '', '', '', '');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, alter_value, ischild, enabled, autokeyword) values
       ('010', '是否', '', '', 0, '', '0', '1', ''),
       ('0100001', '是否', '1', '是', 1, '', '1', '1', ''),
       ('0100002', '是否', '0', '否', 2, '', '1', '1', '');

-- the most title columns an Excel definition file may have (ExcelImporter.buildColumnTableHtml parses it as a number)
insert into xt_preference (id, name, title, value, discription, xtbz, ssbm, ssry, autokeyword) values
       ('max_excel_business_cols', 'max_excel_business_cols', 'Excel自定义业务最多列数', '50', '', '1', '', '', '');

-- option sources '017' (月份) and 'xt_dm_nd' (年度): the year/month pickers (Serve.getNdYfResult, RSService) and the
-- count pages' month group (CountSqlGenerator) list their codes
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type,
                              xtbz, template, sdzd, ifautoupload, if_must_end_node, is_count_dynamic_group, is_qx,
                              add_bill_modul_id, button_title, relate_option_id, relate_col_name, autokeyword)
values ('017', '月份', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'enabled = ''1'' and group_name = ''月份'' and ischild = ''1''',
        '1', '1', '4', '1', '0', '0', '0', '0', '', '', '', '', ''),
       ('xt_dm_nd', '年度', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'enabled = ''1'' and group_name = ''年度'' and ischild = ''1''',
        '1', '1', '4', '1', '0', '0', '0', '0', '', '', '', '', '');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, alter_value, ischild, enabled, autokeyword) values
       ('017', '月份', '', '', 0, '', '0', '1', ''),
       ('01701', '月份', '01', '01', '01', '', '1', '1', ''),
       ('01702', '月份', '02', '02', '02', '', '1', '1', ''),
       ('01703', '月份', '03', '03', '03', '', '1', '1', ''),
       ('01704', '月份', '04', '04', '04', '', '1', '1', ''),
       ('01705', '月份', '05', '05', '05', '', '1', '1', ''),
       ('01706', '月份', '06', '06', '06', '', '1', '1', ''),
       ('01707', '月份', '07', '07', '07', '', '1', '1', ''),
       ('01708', '月份', '08', '08', '08', '', '1', '1', ''),
       ('01709', '月份', '09', '09', '09', '', '1', '1', ''),
       ('01710', '月份', '10', '10', 10, '', '1', '1', ''),
       ('01711', '月份', '11', '11', 11, '', '1', '1', ''),
       ('01712', '月份', '12', '12', 12, '', '1', '1', ''),
       ('xt_dm_nd', '年度', '', '', 0, '', '0', '1', ''),
       ('xt_dm_nd2024', '年度', '2024', '2024', 2024, '', '1', '1', ''),
       ('xt_dm_nd2025', '年度', '2025', '2025', 2025, '', '1', '1', ''),
       ('xt_dm_nd2026', '年度', '2026', '2026', 2026, '', '1', '1', ''),
       ('xt_dm_nd2027', '年度', '2027', '2027', 2027, '', '1', '1', ''),
       ('xt_dm_nd2028', '年度', '2028', '2028', 2028, '', '1', '1', ''),
       ('xt_dm_nd2029', '年度', '2029', '2029', 2029, '', '1', '1', ''),
       ('xt_dm_nd2030', '年度', '2030', '2030', 2030, '', '1', '1', '');


-- ---------------------------------------------------------------------------
-- procedures (CREATE ALIAS lines are added here)
-- ---------------------------------------------------------------------------
-- getPage: the paging procedure of ProcedureUtil (runs its batch and hands on the count and the page)
create alias getpage for 'com.lf.lfbase.db.Procedures.getPage';
-- job 16 (inventory): month-end close and its cancel, cost scan, transfer cost
create alias ck_ymcl for 'com.lf.lfbase.db.Procedures.ck_YMCL';
create alias ck_qxymcl for 'com.lf.lfbase.db.Procedures.ck_QXYMCL';
create alias scan_cb for 'com.lf.lfbase.db.Procedures.scan_cb';
create alias ck_db_cb for 'com.lf.lfbase.db.Procedures.ck_db_cb';
-- job 17 (HR, commissions): default work days, tour profit, settlement and salary commissions
create alias rs_sz_jr_default for 'com.lf.lfbase.db.Procedures.rs_sz_jr_default';
create alias qd_ltjs for 'com.lf.lfbase.db.Procedures.qd_ltjs';
create alias qd_jstc_prc for 'com.lf.lfbase.db.Procedures.qd_jstc_prc';
create alias qd_xztc for 'com.lf.lfbase.db.Procedures.qd_xztc';
-- job 3 (menu tree): renumbers one branch of xt_menu_tree; deletes the folders left without children
create alias adjust_menu_tree_of_one_branch for 'com.lf.lfbase.db.Procedures.adjust_menu_tree_of_one_branch';
create alias del_no_user_father_menu for 'com.lf.lfbase.db.Procedures.del_no_user_father_menu';
-- job 3 (desktop to-dos): the product's function dbo.func_get_menu_id_by_table_name, in the schema dbo the code names
create schema if not exists dbo;
create alias dbo.func_get_menu_id_by_table_name for 'com.lf.lfbase.db.Procedures.func_get_menu_id_by_table_name';
-- XTYJ, XTQXYJ: system month-end and its cancel (Serve.MonthTransfer, ConcelMonthTransfer): month-end balance rows jllx '3' of cw_kmmxz
create alias XTYJ for 'com.lf.lfbase.db.Procedures.XTYJ';
create alias XTQXYJ for 'com.lf.lfbase.db.Procedures.XTQXYJ';
-- system items every business table gets (states shzt/jzzt/hzzt/gbzt int default 0: the bill buttons read '0' as not done; copied into xt_tables_define by SysItemTrigger, the product's database trigger)
-- the importer (report.ExcelImporter) writes lrbm/lrrq with lrr and ywy_id/ywbm_* with ywy_mc, so those two come first
insert into xt_tables_define_sys_item (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, is_index, is_primary, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, is_print, enabled, multicolumn_unique, bdxmlx, sys_item_type) values
       ('lrbm', '', 1010, 'lrbm', '录入部门', '1', 'getuserbm', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('lrr', '', 1000, 'lrr', '录入人', '1', 'getuserid', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('lrrq', '', 1020, 'lrrq', '录入日期', '3', 'getdate', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '130', '130', '1'),
       ('lrsj', '', 1030, 'lrsj', '录入时间', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('xgr', '', 1040, 'xgr', '修改人', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('xgbm', '', 1050, 'xgbm', '修改部门', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('xgrq', '', 1060, 'xgrq', '修改日期', '3', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '130', '130', '1'),
       ('xgsj', '', 1070, 'xgsj', '修改时间', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('shr', '', 1080, 'shr', '审核人', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('shrq', '', 1090, 'shrq', '审核日期', '3', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '130', '130', '1'),
       ('shzt', '', 1100, 'shzt', '审核状态', '6', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('jzr', '', 1110, 'jzr', '记账人', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('jzrq', '', 1120, 'jzrq', '记账日期', '3', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '130', '130', '1'),
       ('jzzt', '', 1130, 'jzzt', '记账状态', '6', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('hzr', '', 1140, 'hzr', '核准人', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('hzzt', '', 1150, 'hzzt', '核准状态', '6', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('gbr', '', 1160, 'gbr', '关闭人', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('gbzt', '', 1170, 'gbzt', '关闭状态', '6', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('zdbz', '', 1180, 'zdbz', '制单标志', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('enabled', '', 1190, 'enabled', '启用', '1', '1', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('autokeyword', '', 1200, 'autokeyword', '自动关键字', '4', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('jiezbz', '', 1210, 'jiezbz', '结账标志', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('zdzy', '', 1220, 'zdzy', '制单摘要', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('ywbm_mc', '', 1240, 'ywbm_mc', '业务部门', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('ywy_mc', '', 1230, 'ywy_mc', '业务员', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('ywbm_id', '', 1250, 'ywbm_id', '业务部门id', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('ywy_id', '', 1260, 'ywy_id', '业务员id', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('cz_id', '', 1270, 'cz_id', '操作id', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('czlx', '', 1280, 'czlx', '操作类型', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1'),
       ('xt_is_red_status', '', 1290, 'xt_is_red_status', '红字状态', '1', '', '0', '0', '0', '0', '1', '1', '0', '0', '0', '0', '0', '1', '020', '020', '1');
create trigger xt_tables_define_sys_item_copy after insert on xt_tables_define for each row call 'com.lf.lfbase.db.SysItemTrigger';
-- getComplexDJH: the next bill number of a numbering rule (xt_bill_no), its serials kept in xt_bill_no_lsh (job 22)
create alias getcomplexdjh for 'com.lf.lfbase.db.Procedures.getComplexDJH';
-- sys_date_clear: system init (Serve.systemInit), clears the business data (job 22)
create alias sys_date_clear for 'com.lf.lfbase.db.Procedures.sys_date_clear';
-- sys_daily_autoexec_sp: the daily auto-exec (DailyAutoExecRunner), once a day (job 1)
create alias sys_daily_autoexec_sp for 'com.lf.lfbase.db.Procedures.sys_daily_autoexec_sp';
-- job 8: the voucher (记帐凭证) of the finance module and its entries (fid: the voucher), as shipped: the 业务制单 template
-- (Serve.creatYwzdTemplate) checks its target columns against these definitions, TriggerCache writes the vouchers
insert into xt_tables (id,table_name,display_name,enabled_control,shbz,jzbz,jlbz,zdbz,autokeyword,jiezbz,qykz,name_col,date_col,log_cols,ywybz,ywbm_col_title,ywy_col_title,czbz,cpfzhs,hzbz,gbbz,hongzibz,zycols,type,description) values
       ('cw_jzpz','cw_jzpz','记帐凭证','0','0','0','1','0','0','0','','pzh','rq','','0','','','0','','0','0','0','','246',''),
       ('cw_jzpz_sub','cw_jzpz_sub','记帐凭证明细','0','0','0','1','0','0','0','','','','','0','','','0','','0','0','0','','246','');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, is_index, is_primary, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, is_print, enabled, bdxmlx, sys_item_type) values
       ('cw_jzpzrq', 'cw_jzpz', 10, 'rq', '日期', '3', '', '1', '0', '0', '0', '0', '0', '1', '1', '1', '1', '1', '1', '020', '0'),
       ('cw_jzpzpzh', 'cw_jzpz', 20, 'pzh', '凭证号', '1', '', '0', '0', '0', '0', '0', '0', '1', '1', '1', '1', '1', '1', '020', '0'),
       ('cw_jzpzzy', 'cw_jzpz', 30, 'zy', '摘要', '1', '', '0', '0', '0', '0', '0', '0', '1', '1', '1', '1', '1', '1', '020', '0'),
       ('cw_jzpz_subfid', 'cw_jzpz_sub', 10, 'fid', '凭证', '1', '', '0', '0', '0', '0', '0', '1', '1', '1', '1', '1', '0', '1', '020', '0'),
       ('cw_jzpz_subkmbm', 'cw_jzpz_sub', 20, 'kmbm', '科目', '1', '', '1', '0', '0', '0', '0', '0', '1', '1', '1', '1', '1', '1', '020', '0'),
       ('cw_jzpz_subjfje', 'cw_jzpz_sub', 30, 'jfje', '金额', '2', '', '0', '0', '0', '0', '0', '0', '1', '1', '1', '1', '1', '1', '020', '0'),
       ('cw_jzpz_subdfkm', 'cw_jzpz_sub', 40, 'dfkm', '对方科目', '1', '', '0', '0', '0', '0', '0', '0', '1', '1', '1', '1', '1', '1', '020', '0'),
       ('cw_jzpz_subxgsx', 'cw_jzpz_sub', 50, 'xgsx', '相关属性', '1', '', '0', '0', '0', '0', '0', '0', '1', '1', '1', '1', '1', '1', '020', '0');
