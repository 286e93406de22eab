package com.ai.ipu.server.service;

import com.ai.ipu.server.model.requestbean.MobileDataRequest;
import com.ai.ipu.server.model.responsebean.AppVersionInfo;
import com.github.pagehelper.Page;

import org.springframework.web.multipart.MultipartFile;

/**
 * app版本及符号表 业务处理
 */
public interface AppVersionInfoService {

    /**
     * 新增版本
     *
     * @param appVersionInfo 版本信息
     * @return 版本主键
     */
    Long insertAppVersionInfo(AppVersionInfo appVersionInfo);

    /**
     * 按主键修改版本
     *
     * @param appVersionInfo 版本信息
     */
    void updateAppVersionInfo(AppVersionInfo appVersionInfo);

    /**
     * 查询app某版本的符号表
     *
     * @param mobileDataRequest appRecId及appVersion
     * @return 版本信息，不存在时为null
     */
    AppVersionInfo queryAppDysm(MobileDataRequest mobileDataRequest);

    /**
     * 分页查询app的符号表
     *
     * @param mobileDataRequest appRecId，appVersion可选
     * @param pageNumber        页码
     * @param pageSize          每页条数
     * @return 一页版本信息
     */
    Page<AppVersionInfo> queryAppDysmList(MobileDataRequest mobileDataRequest, int pageNumber, int pageSize);

    /**
     * 按主键或版本名称查询版本
     *
     * @param appVersionId   版本主键
     * @param appVersionName 版本名称
     * @return 版本信息
     */
    AppVersionInfo queryOneAppVersion(Long appVersionId, String appVersionName);

    /**
     * 删除app某版本的符号表
     *
     * @param mobileDataRequest appRecId及appVersion
     */
    void deleteAppDysm(MobileDataRequest mobileDataRequest) throws Exception;

    /**
     * 上传符号表，并反混淆该版本的崩溃及ANR堆栈
     *
     * @param multipartFile 符号表
     * @param appRecId      app主键
     * @param appVersion    版本名称
     * @return 版本信息
     */
    AppVersionInfo uploadAppDysm(MultipartFile multipartFile, Long appRecId, String appVersion) throws Exception;
}
