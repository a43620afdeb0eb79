CREATE TABLE IF NOT EXISTS `job_schedule` (
    `target` VARCHAR(255) NOT NULL,
    `method` VARCHAR(255) NOT NULL,
    PRIMARY KEY (`target`, `method`)
) ENGINE = InnoDB;

INSERT IGNORE INTO `job_schedule` (`target`, `method`) VALUES ('com.cyvonix.Application', 'report');
