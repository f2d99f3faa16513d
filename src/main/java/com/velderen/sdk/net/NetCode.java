/*
 * Maps numeric response codes to Chinese message strings. The table is filled once in the static
 * block and never changed. getMessageForCode gives one fixed network-error text for any code below
 * 200, the table entry when there is one, and otherwise a prefixed text followed by the code.
 */
package com.velderen.sdk.net;

import android.text.TextUtils;
import android.util.SparseArray;

public class NetCode {
    public static final int RESPONSE_OK = 200;

    private static SparseArray<String> messages;

    static {
        messages = new SparseArray<>();
        messages.put(310, "用户不存在");
        messages.put(311, "登录失败，账号或密码错误");
        messages.put(312, "登录失败，没有权限");
        messages.put(315, "登出失败");

        messages.put(320, "注册失败");
        messages.put(321, "用户名已使用");
        messages.put(322, "邮箱已使用");
        messages.put(323, "手机号已使用");

        messages.put(324, "更新token失败");
        messages.put(325, "更新失败");
        messages.put(326, "密码不合法");
        messages.put(327, "人脸识别太频繁");
        messages.put(328, "短信发送失败");

        messages.put(350, "锁不存在");
        messages.put(351, "lock_id已经存在");
        messages.put(352, "没有警报");
        messages.put(353, "用户已授权");
        messages.put(354, "没有权限");
        messages.put(355, "没有绑定");
        messages.put(356, "已经绑定");
        messages.put(357, "已经过期");
        messages.put(358, "匹配错误");
        messages.put(359, "开锁失败,稍后再试");
        messages.put(360, "锁不在线");

        messages.put(400, "请求错误, 检查请求参数");
        messages.put(401, "请先注册或登录");

        messages.put(204, "没有内容");

        messages.put(361, "锁成员非空");
        messages.put(363, "不允许添加自己");
        messages.put(362, "锁没有绑定ap");
    }

    public static String getMessageForCode(int code) {
        // Every code below 200, including 0 and negatives, gets the same text. 200 itself has no
        // entry, so getMessageForCode(200) falls through to the code-suffixed text.
        if (code < RESPONSE_OK) {
            return "网络访问出错了！";
        }
        String msg = messages.get(code);
        // SparseArray.get returns null for an absent key, and isEmpty covers that null. For
        // example, code 999 gives the prefix followed by "999".
        if (TextUtils.isEmpty(msg)) {
            return "错误代码：" + code;
        }

        return msg;
    }
}
