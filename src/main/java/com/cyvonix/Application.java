package com.cyvonix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 启动类
 * proxyBeanMethods = false: the lock row is keyed by this class's plain name, not a CGLIB subclass
 */
@SpringBootApplication(proxyBeanMethods = false)
public class Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * Blocks longer than its rate, so triggers come while a run still holds its row in job_schedule.
     */
    @Scheduled(fixedRate = 1000)
    public void report() throws InterruptedException {
        log.info("report start");
        Thread.sleep(3000);
        log.info("report end");
    }

}
