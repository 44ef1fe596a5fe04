/*
 * This interface defines material services that turn a ChatContext into a MaterialData result;
 * AbstractIMaterialService implements it.
 */
package kd.di.aiqia.business.material;

import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.material.MaterialData;

public interface IMaterialService {


    /**
     * 执行业务处理方法
     *
     * @return
     */
    MaterialData execute(ChatContext chatContext);
}
