/*
 * Declares the HTTP routes under /ai/chat. A chat completion is streamed back as server-sent
 * events. Parameters are looked up by agent key, and a file can be uploaded; both of those return
 * an APIResult.
 */
package com.lc.ibps.ai;

import com.lc.ibps.cloud.entity.APIResult;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RequestMapping("/ai/chat")
@ResponseBody
public interface IAiChatService {

	@PostMapping("/completions")
	SseEmitter completions(Map data);

	@GetMapping("/parameters")
	APIResult<Map> parameters(String agentKey);

	@PostMapping("/upload")
	APIResult<Map> upload(MultipartFile file);
}
