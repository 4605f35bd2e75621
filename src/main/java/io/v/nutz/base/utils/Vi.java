/*
 * Static helpers that look up the logged-in user's unit and union by ids stored on the Shiro
 * principal. It also turns signatures into images, finds menu icons and builds one-shot cron
 * strings.
 */
package io.v.nutz.base.utils;

import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.data.PictureType;
import com.deepoove.poi.data.Pictures;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.nutz.boot.AppContext;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

/**
 * 当前用户的单位、工会，菜单图标，定时表达式等
 */
@IocBean
public class Vi {

    public static Dao dao() {
        // The Dao is pulled from the global Ioc on each call, so static methods work without
        // injection.
        return AppContext.getDefault().getIoc().get(Dao.class);
    }

    public static Sys_unit getUnit() {
        // A missing unitid, as when no one is logged in, is turned into an empty string before the
        // fetch.
        return dao().fetch(Sys_unit.class, Strings.sNull(ShiroUtil.getPrincipalProperty("unitid")));
    }

    public static String getUnionId() {
        return (String) ShiroUtil.getPrincipalProperty("unionid");
    }

    public static Sys_union getUnion() {
        return dao().fetch(Sys_union.class, Strings.sNull(getUnionId()));
    }

    /**
     * 签名（data:image/png;base64,...）转为 poi-tl 图片
     */
    public static PictureRenderData getImg(String userSign) throws IOException {
        // Decodes what follows the first comma. With no comma, indexOf gives -1, so the whole
        // string is decoded.
        byte[] bytes = Base64.getDecoder().decode(userSign.substring(userSign.indexOf(',') + 1));
        return Pictures.ofBytes(bytes, PictureType.PNG).size(80, 30).create();
    }

    public String getIconByPath(String path) {
        Sql sql = Sqls.fetchString("SELECT icon FROM sys_menu WHERE href = @path").setParam("path", path);
        dao().execute(sql);
        return sql.getString();
    }

    /**
     * 在指定时刻触发一次的 Quartz 表达式
     */
    public String getCron(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // fields are second, minute, hour, day, month, ?, year, so 09:05:30 starts the string with
        // 30 05 09.
        return new SimpleDateFormat("ss mm HH dd MM ? yyyy").format(date);
    }
}
