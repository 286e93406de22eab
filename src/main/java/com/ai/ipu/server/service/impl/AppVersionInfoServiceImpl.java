package com.ai.ipu.server.service.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.database.dao.IpuDaoManager;
import com.ai.ipu.server.dao.AppVersionInfoDao;
import com.ai.ipu.server.model.requestbean.MobileDataRequest;
import com.ai.ipu.server.model.responsebean.AnrInfo;
import com.ai.ipu.server.model.responsebean.AppVersionInfo;
import com.ai.ipu.server.model.responsebean.CrashInfo;
import com.ai.ipu.server.service.AnrInfoService;
import com.ai.ipu.server.service.AppVersionInfoService;
import com.ai.ipu.server.service.CrashInfoService;
import com.ai.ipu.server.service.RedisService;
import com.ai.ipu.server.util.ElasticsearchQueryUtil;
import com.ai.ipu.server.util.FileUploadUtil;
import com.ai.ipu.server.util.SftpFileUploader;
import com.ai.ipu.server.util.retrace.Retrace;
import com.github.pagehelper.Page;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AppVersionInfoServiceImpl implements AppVersionInfoService {

    private static final ILogger logger = IpuLoggerFactory.createLogger(AppVersionInfoServiceImpl.class);

    @Autowired
    private RedisService redisService;


    @Autowired
    private CrashInfoService crashInfoService;
    @Autowired
    private AnrInfoService anrInfoService;
    /**
     * oss上传文件存放的目录
     */
    @Value("${file_folder:Empty}")
    private String ossFolder;
    /**
     * 文件访问的url路径
     */
    @Value("${file_url:Empty}")
    private String fileUrl;
    /**
     * 存放文件的服务器
     */
    @Value("${file_servers:Empty}")
    private String fileServers;


    // 远程服务器sftp的ip地址
    @Value("${sftp.host:Empty}")
    private String sftpRemoteHost;
    // 远程服务器sftp的端口号
    @Value("${sftp.port:22}")
    private int sftpPort;
    // 远程服务器sftp的用户名
    @Value("${sftp.username:Empty}")
    private String sftpUsername;
    // 远程服务器sftp的密码
    @Value("${sftp.password:Empty}")
    private String sftpPassword;
    // 远程服务器sftp的上传文件目录
    @Value("${sftp.remote.directory:Empty}")
    private String sftpRemoteDirectory;
    /**
     * The DAO is taken once, when the field is initialized during construction, and every method
     * here shares it.
     */
    private AppVersionInfoDao appVersionInfoDao = IpuDaoManager
            .takeDao(AppVersionInfoDao.class, "contact");

    /**
     * Field initializers run before this empty body, so a failure in takeDao above surfaces as a
     * constructor failure.
     */
    AppVersionInfoServiceImpl() throws Exception {

    }

    @Override
    public Long insertAppVersionInfo(AppVersionInfo appVersionInfo){

        return appVersionInfoDao.insertAppVersionInfo(appVersionInfo);
    }

    @Override
    public void updateAppVersionInfo(AppVersionInfo appVersionInfo){
        appVersionInfoDao.modifyAppVersionInfo(appVersionInfo);

    }

    @Override
    public AppVersionInfo queryAppDysm(MobileDataRequest mobileDataRequest){

        return appVersionInfoDao.queryAppDysm(mobileDataRequest);
    }


    @Override
    public Page<AppVersionInfo> queryAppDysmList(MobileDataRequest mobileDataRequest,int pageNumber,int pageSize){

        // The page number and size are set from the arguments after the query, so the caller gets
        // back exactly the values it passed in.
        Page<AppVersionInfo> page = appVersionInfoDao.queryAppDysmList(mobileDataRequest,pageNumber,pageSize);
        page.setPageSize(pageSize);
        page.setPageNum(pageNumber);
        return page;
    }

    @Override
    public AppVersionInfo queryOneAppVersion(Long appVersionId, String appVersionName) {
        // With no id and an empty or null name there is nothing to match, so the DAO is not
        // called.
        if (appVersionId ==null && StringUtils.isEmpty(appVersionName)) {
            return null;
        }

        List<AppVersionInfo> list = this.appVersionInfoDao.queryOneAppVersion(appVersionId, appVersionName);
        // Only the first match is returned. An empty or null list, or a null first element, gives
        // null.
        if (!CollectionUtils.isEmpty(list) && list.get(0) != null) {
            return list.get(0);
        }

        return null;
    }

    @Override
    public void deleteAppDysm(MobileDataRequest mobileDataRequest) throws Exception {

        // The row is looked up by appRecId plus appVersion, so both are required before any query
        // runs.
        if(null == mobileDataRequest || null == mobileDataRequest.getAppRecId() || null == mobileDataRequest.getAppVersion()){
            throw new Exception("appRecId和appVersion不能为空");
        }

        AppVersionInfo appVersionInfo = queryAppDysm(mobileDataRequest);
        if(appVersionInfo == null){
            throw new IpuException("需要删除符号数据不存在");
        }
        // The row is deleted by the id from the lookup, not by the request fields.
        appVersionInfoDao.deleteAppVersionById(appVersionInfo.getAppVersionId());

    }

    @Override
    public AppVersionInfo uploadAppDysm(MultipartFile multipartFile, Long appRecId, String appVersion) throws Exception {

        // Created before validation, so the SFTP branch below can record the file name on it.
        AppVersionInfo appVersionInfo = new AppVersionInfo();
        if(null == multipartFile  || null == appRecId || StringUtils.isEmpty(appVersion)){
            throw new Exception("参数不能为空");
        }
        String fileName = FileUploadUtil.getFileName(multipartFile);
        // A failed SFTP upload is only logged. The method still saves the row and runs the stack
        // rewrite with the uploaded stream.
        try {
            SftpFileUploader.uploadSftp(sftpRemoteHost, sftpPort, sftpUsername, sftpPassword,
                    fileName, multipartFile, sftpRemoteDirectory);
            appVersionInfo.setDsymUrl(fileName);
        } catch (Exception e) {
            logger.error("文件上传失败" + e.getMessage());
        }

        // query
        MobileDataRequest mobileDataRequest = new MobileDataRequest<>();
        mobileDataRequest.setAppVersion(appVersion);
        mobileDataRequest.setAppRecId(appRecId);
        Long appVersionId = null ;

        // Uses the same appRecId and version key as queryAppDysm, so one version has at most one
        // row reached through this path.
        AppVersionInfo appVersionInfoOld =  appVersionInfoDao.queryAppDysm(mobileDataRequest);

        if(appVersionInfoOld == null){
            // insert
            appVersionInfo.setAppRecId(appRecId);
            appVersionInfo.setVersionName(appVersion);
            appVersionInfo.setVersionStatus(1);
            appVersionInfo.setDsymUrl(fileName);
            appVersionInfo.setStatus(1);
            // The DAO's return value is taken as the new row's id and copied onto the returned
            // object.
            appVersionId =  appVersionInfoDao.insertAppVersionInfo(appVersionInfo);
            appVersionInfo.setAppVersionId(appVersionId);

        }else{
            //update
            appVersionInfoOld.setDsymUrl(fileName);
            appVersionInfoDao.modifyAppVersionInfo(appVersionInfoOld);
            // The stored row replaces the freshly built object, so the caller gets the existing id
            // and fields with only dsymUrl changed.
            appVersionInfo = appVersionInfoOld;
            appVersionId = appVersionInfoOld.getAppVersionId();

        }


        // Runs after either branch so it has the version id. The stack rewrite needs that id too,
        // to select the stacks recorded under it.
        redisService.updateVersionInfoById(appRecId, appVersionId);
        updateStackRealMsg(multipartFile,appRecId,appVersionId);

        return appVersionInfo;
    }

    private String getImageUrl(String apkFileName) {
        return fileServers + fileUrl.replace("/**", "") + "/" + apkFileName;
    }
    /**
     * 上传符号表后更新堆栈信息
     *
     * @param multipartFile 符号表（混淆文件）
     * @param appRecId app主键
     * @param appVersionId 符号表版本
     */
    private void updateStackRealMsg(MultipartFile multipartFile, Long appRecId, Long appVersionId) {
        logger.debug("上传符号表后更新堆栈信息");
        // 取出没有上传符号表前的crash错误
        List<CrashInfo> crashInfoList = crashInfoService
                .getCrashInfoListByFirstVersion(appRecId, appVersionId);
        List<AnrInfo> anrInfoList = anrInfoService
                .getAnrInfoListByFirstVersion(appRecId, appVersionId);
        // Returns early when neither list has entries, which skips the app type lookup and reading
        // the mapping file.
        if (CollectionUtils.isEmpty(crashInfoList) && CollectionUtils.isEmpty(anrInfoList)) {
            logger.info("上传符号表后没有需要反混淆的堆栈");
            return;
        }

        // Any exception below is caught and logged, so a failed rewrite never fails the upload
        // that called this.
        try {
            List<CrashInfo> updateCrashInfoList = new ArrayList<CrashInfo>();
            List<AnrInfo> updateAnrInfoList = new ArrayList<AnrInfo>();
            String apptype = redisService.getAppTypeByRecId(appRecId);
            // For type "I" both update lists stay empty, but the two update calls below still run
            // with empty lists.
            if ("I".equals(apptype)) {//非安卓类型，不进行处理
                // TODO 非安卓暂时不处理
            } else {
                // 存在需要修改的crash对象，进行符号化处理
                // The stream is read fully into the retrace mapping here, so it is closed right
                // after, also when the mapping fails, and is not needed by the loops below.
                Retrace retrace;
                try (InputStream fis = multipartFile.getInputStream()) {
                    retrace = Retrace.createRetrace(fis, false);
                }
                // Returns without calling either update, so no stack is changed when no mapping
                // could be built.
                if (retrace == null) {
                    logger.error("上传的符号表为空，安卓版反混淆失败");
                    return;
                }
                for (CrashInfo crashInfo : crashInfoList) {
                    String crshStackRealMsg = retrace
                            .stackTrace(crashInfo.getCrshStackMsg());
                    // A crash is queued only when retrace produced a non-empty text that differs
                    // from the stored stack. Stacks that retrace left unchanged are not rewritten.
                    if (StringUtils.isNotEmpty(crshStackRealMsg) && !crshStackRealMsg
                            .equals(crashInfo.getCrshStackMsg())) {
                        crashInfo.setCrshStackRealMsg(crshStackRealMsg);
                        updateCrashInfoList.add(crashInfo);
                    }
                }
                // ANR stacks go through stackTraceForNonstandard rather than stackTrace.
                for (AnrInfo anrInfo : anrInfoList) {
                    // 获取实际堆栈信息
                    String anrStackRealMsg = retrace
                            .stackTraceForNonstandard(anrInfo.getAnrStackMsg());
                    if (StringUtils.isNotEmpty(anrStackRealMsg) && !anrStackRealMsg
                            .equals(anrInfo.getAnrStackMsg())) {
                        anrInfo.setAnrStackRealMsg(anrStackRealMsg);
                        //设置anr消息及名称为堆栈第1行
                        String anrMessage = ElasticsearchQueryUtil
                                .subFirstLineForStackMsg(anrStackRealMsg);
                        anrInfo.setAnrMessage(anrMessage);
                        anrInfo.setAnrName(anrMessage);

                        updateAnrInfoList.add(anrInfo);
                    }
                }
            }
            // All changed crashes are written in one batch call after the loops finish, and then
            // all changed ANRs in another.
            crashInfoService.updateCrashInfoList(updateCrashInfoList);
            anrInfoService.updateAnrInfoList(updateAnrInfoList);
        } catch (Exception e) {
            logger.error("上传符号表后更新堆栈异常：" + e.getMessage());
        }
    }
}
