package kd.di.aiqia.business.chat;

import kd.di.aiqia.common.entity.chat.ChatContext;

/**
 * 会话聊天服务接口
 *
 */
public interface ChatService {

    /**
     * 聊天回复
     *
     * @param chatContext 参数
     */
    void chat(ChatContext chatContext);
}
