package com.meltano.c2.sysmgr;

/**
 * 替身：C2平台sysmgr的认证令牌类型，本项目只把它当作参数类型使用。
 */
public interface AuthenticationToken {
}
