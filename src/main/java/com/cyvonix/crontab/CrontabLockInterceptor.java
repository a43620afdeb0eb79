/*
 * Runs a scheduled method only while its transaction holds a FOR UPDATE lock on the job_schedule
 * row keyed by target class name and method name. If an earlier run still holds that row, the lock
 * query fails at once and the call is skipped, returning null. The commit in the finally block
 * releases the lock whether the method returned or threw.
 */
package com.cyvonix.crontab;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.util.ClassUtils;

/**
 * 通过数据库行锁实现定时任务阻塞较长时间的不触发
 * 使用场景 定时任务阻塞较长时间后 不希望它重复触发多个任务来处理业务
 */
public class CrontabLockInterceptor implements MethodInterceptor {

    private final DataSource dataSource;

    public CrontabLockInterceptor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // 避免代理读不到this的异常
        if (null == invocation.getThis()) {
            return null;
        }
        Class<?> targetClass = AopUtils.getTargetClass(invocation.getThis());
        // This resolves an interface or proxy method to the target class's own declaration; only
        // its name is used in the lookup.
        Method method = ClassUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        // 已加锁返回null 否则proceed返回值
        Object result = null;
        try (Connection conn = dataSource.getConnection()) {
            boolean autoCommit = conn.getAutoCommit();
            // With auto-commit off, the row lock taken by the select lasts until the commit in
            // finally, so it covers the whole method run.
            conn.setAutoCommit(false);
            try {
                try (Statement set = conn.createStatement()) {
                    // A zero wait makes a second trigger fail immediately instead of queueing
                    // behind the running one.
                    set.execute("SET innodb_lock_wait_timeout = 0");
                }
                final String sql = "SELECT * FROM `job_schedule` " +
                        "WHERE `target` = ? AND `method` = ? FOR UPDATE";
                try (PreparedStatement statement = conn.prepareStatement(sql)) {
                    statement.setObject(1, targetClass.getName());
                    statement.setObject(2, method.getName());
                    boolean proceed;
                    try {
                        // If no row matches, the query still succeeds and the method runs with
                        // nothing locked.
                        statement.executeQuery();
                        proceed = true;
                    } catch (SQLTransactionRollbackException e) {
                        // 行锁已被占用
                        proceed = false;
                    }
                    if (proceed) {
                        // If the method throws, the finally block still commits, and the exception
                        // then propagates to the scheduler.
                        result = invocation.proceed();
                    }
                }
            } finally {
                // 解锁
                try {
                    // Commit failures are ignored so that they do not hide the method's result or
                    // its exception.
                    conn.commit();
                } catch (SQLException ignored) {
                }
                // 连接池复用连接还原默认事务提交状态
                try {
                    conn.setAutoCommit(autoCommit);
                } catch (SQLException ignored) {
                }
            }
        }
        return result;
    }

}
