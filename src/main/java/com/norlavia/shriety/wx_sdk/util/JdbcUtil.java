/*
 * Static JDBC helpers that look up Spring's JdbcTemplate on each call. They run plain SQL, map
 * rows to beans by matching column and property names, or insert a bean into a table named after
 * its class.
 */
package com.norlavia.shriety.wx_sdk.util;

import com.norlavia.shriety.wx_sdk.beans.SpringContextUtils;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class JdbcUtil {

    /**
     * @return 第一行，没有时为null
     */
    public static <T> T selectOne(String sql, Class<T> clazz) {
        List<T> list = jdbcTemplate().query(sql, new BeanPropertyRowMapper<>(clazz));
        // All matching rows are read and mapped before the first one is kept.
        return list.isEmpty() ? null : list.get(0);
    }

    public static void executeSql(String sql) {
        jdbcTemplate().execute(sql);
    }

    /**
     * 插入到与类同名的表，属性作为列
     */
    public static int insert(Object object) {
        // For example, a Jsapiticket goes into table jsapiticket with columns ticket and
        // expiresin; the return value is the affected row count.
        return new SimpleJdbcInsert(jdbcTemplate()).withTableName(object.getClass().getSimpleName().toLowerCase())
                .execute(new BeanPropertySqlParameterSource(object));
    }

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtils.getBean(JdbcTemplate.class);
    }
}
