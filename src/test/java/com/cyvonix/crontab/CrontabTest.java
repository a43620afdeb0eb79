/*
 * Checks, inside a full Spring Boot context, three things about scheduled methods: they run on
 * threads named with a "SCHEDULER-" prefix, a second call to a method with a job_schedule row
 * comes back null while the first is still running, and closing a context waits for a running
 * task. Static latches and volatile fields carry signals from scheduler threads to the test
 * thread.
 */
package com.cyvonix.crontab;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

import com.cyvonix.Application;

/**
 * Slow is left out here, so its task runs only in the context the shutdown test starts itself.
 */
@SpringBootTest(classes = {Application.class, CrontabTest.Job.class})
class CrontabTest {

    static class Job {
        /**
         * Each latch counts down once, so it records only the first run.
         */
        static final CountDownLatch POOLED = new CountDownLatch(1);
        static final CountDownLatch ENTERED = new CountDownLatch(1);
        static final CountDownLatch RELEASE = new CountDownLatch(1);
        /**
         * Volatile so the test thread sees the name written on the scheduler thread.
         */
        static volatile String thread;

        @Scheduled(fixedRate = 60000)
        public void pooled() {
            thread = Thread.currentThread().getName();
            POOLED.countDown();
        }

        // Called by the test alone: the scheduler's first trigger is an hour away.
        @Scheduled(initialDelay = 3600000, fixedRate = 3600000)
        public Boolean locked() throws InterruptedException {
            // Tells the test the first call is inside the body, so the second call overlaps it.
            ENTERED.countDown();
            // TRUE once RELEASE opens, FALSE after a ten-second timeout; later calls return TRUE
            // at once.
            return RELEASE.await(10, SECONDS);
        }
    }

    static class Slow {
        static final CountDownLatch STARTED = new CountDownLatch(1);
        static volatile boolean finished;

        @Scheduled(fixedRate = 60000)
        public void run() throws InterruptedException {
            STARTED.countDown();
            // Keeps the task running while context.close() is called.
            Thread.sleep(1000);
            finished = true;
        }
    }

    @Autowired
    private Job job;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void scheduledMethodsRunOnTheSchedulerPool() throws Exception {
        assertTrue(Job.POOLED.await(10, SECONDS));
        assertTrue(Job.thread.startsWith("SCHEDULER-"), Job.thread);
    }

    @Test
    void secondCallIsSkippedWhileTheFirstHoldsTheRow() throws Exception {
        // INSERT IGNORE leaves an existing row alone, so reruns on the same database don't fail.
        jdbcTemplate.update("INSERT IGNORE INTO `job_schedule` (`target`, `method`) VALUES (?, ?)",
                Job.class.getName(), "locked");
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            Future<Boolean> first = executor.submit(job::locked);
            assertTrue(Job.ENTERED.await(10, SECONDS));
            // Expected to return null straight away rather than block, since the first call still
            // holds the row.
            assertNull(executor.submit(job::locked).get(5, SECONDS));
            Job.RELEASE.countDown();
            assertEquals(Boolean.TRUE, first.get(10, SECONDS));
            // With the row free and the latch already open, a direct call returns TRUE.
            assertEquals(Boolean.TRUE, job.locked());
        } finally {
            // Interrupts any call still waiting on the latch if an assertion failed.
            executor.shutdownNow();
        }
    }

    @Test
    void closingTheContextLetsARunningTaskFinish() throws Exception {
        ConfigurableApplicationContext context =
                SpringApplication.run(new Class<?>[] {Application.class, Slow.class}, new String[0]);
        assertTrue(Slow.STARTED.await(10, SECONDS));
        context.close();
        // Passes only if close() waited for the sleeping run to set the flag.
        assertTrue(Slow.finished);
    }

}
