/*
 * Gets a Dify login token. It reads a system variable by a configured alias, requires it to be of
 * URL type and valid against the url schema, and takes baseUrl, loginUri and credentials from its
 * JSON value. It then posts email, password and language to the login endpoint and returns the
 * token payload together with baseUrl. Any failure, including a missing variable or a failed
 * login, becomes an error result with the system-variable error code.
 */
package com.lc.ibps.common.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.constants.VarsEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.api.IOpenapiService;
import com.lc.ibps.common.system.persistence.entity.VarsPo;
import com.lc.ibps.common.system.repository.VarsRepository;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Api(tags = { "开放接口" }, value = "开放接口")
@Service
public class OpenapiProvider extends GenericProvider implements IOpenapiService {

	// Comes from openapi.dify.default.alias, falling back to "dify" when the property is absent.
	@Value("${openapi.dify.default.alias:dify}")
	private String difyAlias;
	private VarsRepository varsRepository;

	@Autowired
	public void setVarsRepository(VarsRepository varsRepository) {
		this.varsRepository = varsRepository;
	}

	@Override
	@ApiOperation(value = "获取dify token", notes = "获取dify token")
	public APIResult<Map<String,Object>> getDifyToken() {
		APIResult<Map<String,Object>> result = new APIResult<>();

		try {
			VarsPo varsPo = varsRepository.getByAlias(difyAlias);
			if(BeanUtils.isEmpty(varsPo)) {
				throw new BaseException(StateEnum.ERROR_SYSTEM_VARS_NULL.getCode(), String.format(StateEnum.ERROR_SYSTEM_VARS_NULL.getText(), difyAlias), difyAlias);
			}

			String type = varsPo.getType();
			if (!VarsEnum.URL.getCode().equalsIgnoreCase(type)) {
				throw new BaseException(StateEnum.ERROR_SYSTEM_VARS_NOT_URL.getCode(), StateEnum.ERROR_SYSTEM_VARS_NOT_URL.getText());
			}

			String valueJson = varsPo.getValue();
			// Validation runs before the map is read, so the fields below come from a value that
			// passed the schema.
			JacksonUtil.validateJsonByFilePath("com/lc/ibps/system/persistence/entity/url-schema.json", valueJson);

			Map<String,Object> valueMap = JacksonUtil.toMap(valueJson);
			String baseUrl = MapUtil.getString(valueMap, "baseUrl");
			String loginUri = MapUtil.getString(valueMap, "loginUri");
			String email = MapUtil.getString(valueMap, "email");
			String password = MapUtil.getString(valueMap, "password");
			String language = MapUtil.getString(valueMap, "language");

			Map<String,Object> requestMap = Maps.newHashMap();
			requestMap.put("email",email);
			requestMap.put("password",password);
			requestMap.put("language",language);

			Map<String,Object> data = Maps.newHashMap();

			// baseUrl and loginUri are concatenated directly, so exactly one of them must supply
			// the joining slash.
			String tokenStr = ApacheHttpClient.doPost(baseUrl + loginUri,null, requestMap);
			// A non-JSON reply skips this block and returns an empty data map without an error.
			if (JacksonUtil.isJson(tokenStr)) {
				Map<String,Object> tokenMap = JacksonUtil.toMap(tokenStr);
				String tokenResult = MapUtil.getString(tokenMap, "result");

				// Only a result of "success" is accepted; anything else throws with the raw reply
				// as the message.
				if("success".equals(tokenResult)) {
					data.put("baseUrl",baseUrl);

					Map<String,Object> dataMap = (Map<String, Object>)MapUtil.get(tokenMap,"data");
					// Entries of the reply's "data" object are merged in alongside baseUrl.
					data.putAll(dataMap);
				}else{
					throw new BaseException(tokenStr);
				}
			}

			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_SYSTEM_VARS.getCode(), StateEnum.ERROR_SYSTEM_VARS.getText(), e);
		}

		return result;
	}

}
