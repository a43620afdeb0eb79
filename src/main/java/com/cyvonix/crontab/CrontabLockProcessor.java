/*
 * Proxies every bean that has @Scheduled methods so that each call passes through
 * CrontabLockInterceptor, and so through the database row lock. It is active only when a
 * DataSource bean exists, and it is processed after the scheduling and DataSource configurations.
 * The advisor is built in afterPropertiesSet because the injected DataSource is needed there.
 */
package com.cyvonix.crontab;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.aop.Pointcut;
import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@ConditionalOnBean(DataSource.class)
@AutoConfigureAfter({CrontabConfiguration.class, DataSourceAutoConfiguration.class})
public class CrontabLockProcessor extends AbstractBeanFactoryAwareAdvisingPostProcessor implements InitializingBean {

    @Resource
    private DataSource dataSource;

    @Override
    public void afterPropertiesSet() throws Exception {
        // A null class annotation lets any class match, so only the method-level @Scheduled
        // annotation decides which calls are locked.
        Pointcut pointcut = new AnnotationMatchingPointcut(null, Scheduled.class);
        this.advisor = new DefaultPointcutAdvisor(pointcut, new CrontabLockInterceptor(dataSource));
        // The order value sets where this proxying post-processor runs relative to other ordered
        // advisors.
        this.setOrder(2);
    }

}
