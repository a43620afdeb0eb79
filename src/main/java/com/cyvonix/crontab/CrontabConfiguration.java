/*
 * Provides one thread-pool scheduler bean and registers it as the scheduler that runs every
 * @Scheduled method in the application.
 */
package com.cyvonix.crontab;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 定时任务配置
 */
@Configuration
@EnableScheduling
public class CrontabConfiguration implements SchedulingConfigurer {

    private static final int PROCESSORS = Runtime.getRuntime().availableProcessors();

    @Bean(destroyMethod = "shutdown")
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // The pool has one thread more than the processor count, so on a 4-processor machine up to
        // five scheduled tasks can run at once.
        taskScheduler.setPoolSize(PROCESSORS + 1);
        taskScheduler.setThreadNamePrefix("SCHEDULER-");
        taskScheduler.setAwaitTerminationSeconds(60);
        // On shutdown, running tasks are let finish, with the wait capped at the 60 seconds set
        // above.
        taskScheduler.setWaitForTasksToCompleteOnShutdown(true);
        return taskScheduler;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        // Inside a proxied @Configuration class, this call returns the container's single bean
        // rather than building a second pool.
        registrar.setScheduler(taskScheduler());
    }

}
