/*
 * Holds one timer_task row, filled by column-name mapping: key, name, bean and method names,
 * server URL and cron expression.
 */
package com.ai.ipu.server.model.responsebean;

/**
 * 定时任务
 */
public class TimerTask {
    private Long jobId;
    /**
     * The name is one of the two filters getTimerTaskList accepts.
     */
    private String jobName;
    private String jobBean;
    private String jobMethod;
    private String jobServerUrl;
    /**
     * job_length, which modifyTaskCron changes together with the cron, has no property here, so
     * reads leave it out.
     */
    private String jobCron;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobBean() {
        return jobBean;
    }

    public void setJobBean(String jobBean) {
        this.jobBean = jobBean;
    }

    public String getJobMethod() {
        return jobMethod;
    }

    public void setJobMethod(String jobMethod) {
        this.jobMethod = jobMethod;
    }

    public String getJobServerUrl() {
        return jobServerUrl;
    }

    public void setJobServerUrl(String jobServerUrl) {
        this.jobServerUrl = jobServerUrl;
    }

    public String getJobCron() {
        return jobCron;
    }

    public void setJobCron(String jobCron) {
        this.jobCron = jobCron;
    }
}
