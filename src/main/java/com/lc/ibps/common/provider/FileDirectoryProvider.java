/*
 * Serves attachment directory data over the provider interface: lookups go straight to
 * FileDirectoryRepository, while save and delete go through the FileDirectory domain object. Each
 * endpoint catches any exception and reports it through setExceptionResult with the file-directory
 * error code, returning the result instead of throwing. save and delete return a result without
 * data, so callers learn only success or failure.
 */
package com.lc.ibps.common.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.api.IFileDirectoryService;
import com.lc.ibps.common.cat.domain.FileDirectory;
import com.lc.ibps.common.cat.persistence.entity.FileDirectoryPo;
import com.lc.ibps.common.cat.repository.FileDirectoryRepository;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = {"附件目录管理"}, value = "附件目录数据")
@Service
public class FileDirectoryProvider extends GenericProvider implements IFileDirectoryService {

    private FileDirectoryRepository fileDirectoryRepository;
    private FileDirectory fileDirectory;
    private static String ROOT = "0";
    @Autowired
    public void setFileDirectoryRepository(FileDirectoryRepository fileDirectoryRepository) {
        this.fileDirectoryRepository = fileDirectoryRepository;
    }
    @Autowired
    public void setFileDirectory(FileDirectory fileDirectory){
        this.fileDirectory = fileDirectory;
    }
    @ApiOperation(value = "通过父id查询", notes = "通过父id查询")
    @Override
    public APIResult<List<FileDirectoryPo>> findByParent(@ApiParam(name = "parentId", value = "父目录id", required = true) @RequestParam(required = true, defaultValue = "0", name = "parentId") String parentId) {
        APIResult<List<FileDirectoryPo>> result = new APIResult<>();
        try {
           result.setData(fileDirectoryRepository.findByParent(parentId));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getCode(), StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getText(), e);
        }
        return result;
    }

    @Override
    @ApiOperation(value = "通过类型、父id查询", notes = "通过类型、父id为空查询全部")
    public APIResult<List<FileDirectoryPo>> findByTypeParent(@ApiParam(name = "type", value = "类型", required = true) @RequestParam(required = true, name = "type") String type, @ApiParam(name = "parentId", value = "父目录id", required = false) @RequestParam(required = false, name = "parentId") String parentId) {
        APIResult<List<FileDirectoryPo>> result = new APIResult<>();
        try {
            // A null or empty parentId widens the query to every directory of the type rather than
            // filtering by parent.
            if (BeanUtils.isEmpty(parentId)) {
                result.setData(fileDirectoryRepository.findByType(type));
            } else {
                result.setData(fileDirectoryRepository.findByTypeParent(type, parentId));
            }
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getCode(), StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "查询", notes = "查询")
    @Override
    public APIResult<FileDirectoryPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {

        APIResult<FileDirectoryPo> result = new APIResult<>();
        try {
            FileDirectoryPo fileDirectoryPo = fileDirectoryRepository.get(id);
            result.setData(fileDirectoryPo);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getCode(), StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "保存", notes = "保存")
    @Override
    public APIResult<FileDirectoryPo> save(@ApiParam(name = "DirectoryPo", value = "目录po", required = true) @RequestBody(required = true) FileDirectoryPo po) {
        APIResult<FileDirectoryPo> result = new APIResult<>();

        try {
            // The saved po is not echoed back; the result carries no data on success.
            fileDirectory.saveDir(po);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getCode(), StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "删除", notes = "删除")
    @Override
    public APIResult<Void> delete(@ApiParam(name = "directoryId", value = "目录id", required = true) @RequestParam(required = true, name = "directoryId") String directoryId) {
        APIResult<Void> result = new APIResult<>();
        try {
              // Deletion, including whatever the domain object does with child entries, is left to
              // FileDirectory.
              fileDirectory.deleteDirectory(directoryId);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getCode(), StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getText(), e);
        }
        return result;
    }
    @ApiOperation(value = "根据目录类型获取目录信息", notes = "根据目录类型获取目录信息")
    @Override
    public APIResult<List<FileDirectoryPo>> findTreeData(
            @RequestParam(name = "type", required = true) String type) {

        APIResult<List<FileDirectoryPo>> result = new APIResult<>();

        try {

            // A null or empty lookup is replaced by a new list below so the root can still be
            // added to it.
            List<FileDirectoryPo> directoryPoList = fileDirectoryRepository.findByType(type);

            if(BeanUtils.isEmpty(directoryPoList)){
                directoryPoList = new ArrayList<>();
            }

            //添加根目录
            FileDirectoryPo root = fileDirectoryRepository.getRootByCategoryKey(type);
            directoryPoList.add(root);

            result.setData(directoryPoList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getCode(), StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getText(), e);
        }
        return result;

    }
    @ApiOperation(value = "校验目录下是否存在同名子目录", notes = "校验目录下是否存在同名子目录")
    public APIResult<Boolean> checkTypeName(
            @RequestParam(name = "type", required = true) String type,
            @RequestParam(name = "name", required = true) String name,
            @RequestParam(name = "parentId", required = true) String parentId) {

        APIResult<Boolean> result = new APIResult<>();

        try {
            // Arguments go to the repository as parentId, name, type, an order unlike the request
            // parameters; its answer is returned unchanged.
            Boolean nameExist = fileDirectoryRepository.checkFileDirectoryName(parentId,name,type);
            result.setData(nameExist);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getCode(), StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getText(), e);
        }
        return result;

    }

}
