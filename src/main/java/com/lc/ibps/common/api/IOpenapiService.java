/*
 * Declares a Spring web contract exposing one parameterless GET endpoint, /openapi/getDifyToken,
 * which returns an APIResult wrapping a string-keyed map.
 */
package com.lc.ibps.common.api;

import com.lc.ibps.cloud.entity.APIResult;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/openapi")
@ResponseBody
public interface IOpenapiService {

	/**
	 * No request parameters or body are bound to this call.
	 */
	@GetMapping("/getDifyToken")
	APIResult<Map<String, Object>> getDifyToken();
}
