package com.evvalio.bpms.form.design.util;

import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 检出状态工具
 *
 */
public class FormCheckoutUtil {

    /**
     * 是不是可以检出
     *
     * @param appId
     * @param formDefId
     * @param user
     * @param clientType
     * @return IDLE代表未检出 CHECKOUT代表已经被检出
     */
    public static String getFileCheckoutStatus(String appId, String formDefId, String user, String clientType) {
        // Records are keyed as formDefId + "_" + clientType, so each client type of a form has its
        // own checkout record. No record means IDLE.
        CheckoutModel checkOutModel = CheckoutCache.getValue(formDefId + "_" + clientType);

        if (checkOutModel == null) {
            return "IDLE";
        } else {
            // getCheckOutState reads the same key again. A record whose state is empty or anything
            // other than "CHECKOUT" is reported as IDLE, so only these two values are ever
            // returned.
            if (!getCheckOutState(appId, formDefId, clientType).equals("CHECKOUT")) {
                return "IDLE";
            } else {
                return "CHECKOUT";
            }
        }
    }

    /**
     * Returns true exactly when getFileCheckoutStatus reports CHECKOUT.
     */
    public static boolean isCheckoutStatus(String appId, String formDefId, String user, String clientType) {
        String status = getFileCheckoutStatus(appId, formDefId, user, clientType);
        if (status.equals("IDLE")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 是不是只只读
     *
     * @param appId      检出的APP
     * @param user       用户
     * @param formDefId  表单的id
     * @param client     客户端类型
     */
    public static boolean isReadOnly(String appId, String user, String formDefId, String client) {
        // Read-only only when a record exists for this form and client, it is checked out (not
        // released to IDLE) by a different user, and its client type equals the requested one.
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + client);
        if (checkoutModel != null && "CHECKOUT".equals(checkoutModel.getState())) {
            String checkOutUser = checkoutModel.getUser();
            String clientType = checkoutModel.getClientType();
            // The user holding the checkout may always edit.
            if (checkOutUser.equals(user)) {
                return false;//编辑
            } else if (client.equals(clientType)) {
                return true;//只读
            } else {
                return false;//编辑
            }
        }
        return false;//编辑
    }

    public static String getCheckOutState(String appId, String formDefId, String clientType) {
        // Stays IDLE when there is no record or the stored state is the empty string.
        String checkoutstate = "IDLE";
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + clientType);
        if (checkoutModel != null) {
            if (!checkoutModel.getState().equals("")) {
                checkoutstate = checkoutModel.getState();
            }
        }
        return checkoutstate;
    }

    public static CheckoutModel getCheckoutInfo(String appId, String formDefId, String clientType) {
        // Never returns null. When nothing is cached, a fresh IDLE model is returned without being
        // put into the cache, so changes to it are not kept.
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + clientType);
        //避免连锁性问题,在任何时候都要保证checkoutModel 不为空
        if (checkoutModel == null) {
            checkoutModel = new CheckoutModel();
            checkoutModel.setState("IDLE");
        }
        return checkoutModel;
    }

    /**
     * 修改 check out 的状态
     *
     * @param formDefId   表单的id
     * @param state       状态
     * @param closeUser   关闭用户
     * @param clientType  客户端类型
     */
    public static boolean modifyCheckoutState(String appId, String formDefId, String state, String closeUser, String clientType) {

        // Always returns true. The result does not show whether the state was actually changed.
        boolean result = true;
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + clientType);
        if (checkoutModel != null) {
            //判断关闭用户是否匹配
            if (closeUser.equals(checkoutModel.getUser())) {
                checkoutModel.setState(state);
                checkoutModel.setUser("");
                // Written back under the same key so later lookups see the new state.
                CheckoutCache.putValue(formDefId + "_" + clientType, checkoutModel);
            }
        }
        return result;
    }

    /**
     * 将检出状态置为空闲
     *
     * @param appId
     * @param formDefId
     * @param clientType
     */
    public static void modifyCheckoutStateIDEL(String appId, String formDefId, String clientType) {
        // Releases without checking the holder. Does nothing when no record exists.
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + clientType);
        if (checkoutModel != null) {
            checkoutModel.setState("IDLE");
            checkoutModel.setUser("");
            CheckoutCache.putValue(formDefId + "_" + clientType, checkoutModel);
        }
    }

    /**
     * 检出文件
     *
     * @param appId           app ID
     * @param formDefId       表单的id
     * @param checkOutModel
     */
    public static boolean createCheckoutFile(String appId, String formDefId, CheckoutModel checkOutModel) {

        boolean isSuccess = true;
        // The key comes from the model's own client type and replaces any existing record for that
        // form and client. Always returns true.
        CheckoutCache.putValue(formDefId + "_" + checkOutModel.getClientType(), checkOutModel);
        return isSuccess;
    }

    /**
     * 创建检出文件
     *
     * @param appId      appId
     * @param formDefId  表单的id
     * @param user       用户
     * @param ip         ip
     * @param clientType 客户端的类型
     */
    public static boolean createOrUpdateCheckFile(final String appId, String formDefId, final String user, final String ip, final String clientType) {
        // Overwrites any current checkout of this form and client regardless of who holds it.
        boolean result = true;
        CheckoutModel checkoutModel = new CheckoutModel();
        checkoutModel.setAppId(appId);
        checkoutModel.setUser(user);
        checkoutModel.setIp(ip);
        checkoutModel.setState("CHECKOUT");
        checkoutModel.setClientType(clientType);
        //获取当前修改时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = df.format(new Date());
        //转化成时间戳
        Timestamp ts = Timestamp.valueOf(time);

        checkoutModel.setTime(ts);
        result = createCheckoutFile(appId, formDefId, checkoutModel);

        return result;
    }

    /**
     * 获取表单定义ID的检出用户
     *
     * @param formDefId  表单的id
     * @param clientType 客户端类型
     */
    public static String getCheckOutUser(String appId, String formDefId, String clientType) {
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + clientType);
        // Empty string when no record exists.
        String checkoutUser = "";
        if (checkoutModel != null) {
            checkoutUser = checkoutModel.getUser();
        }
        return checkoutUser;
    }

    /**
     * 获取表单定义i的IP
     *
     * @param formDefId  表单的id
     * @param clientType 客户端类型
     */
    public static String getCheckOutIP(String appId, String formDefId, String clientType) {
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + clientType);
        String ip = "";
        if (checkoutModel != null) {
            ip = checkoutModel.getIp();
        }
        return ip;
    }

    /**
     * 获取表单定义ID的检出客户端
     *
     * @param formDefId  表单的id
     * @param clientType 客户端类型
     */
    public static String getCheckOutClentType(final String appId, String formDefId, String clientType) {
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + clientType);
        String client = "";
        if (checkoutModel != null) {
            client = checkoutModel.getClientType();
        }
        return client;
    }

    /**
     * 获取表单定义ID的检出时间
     *
     * @param formDefId
     * @param clientType
     * @return
     */
    public static String getCheckOutTime(String appId, String formDefId, String clientType) {
        CheckoutModel checkoutModel = CheckoutCache.getValue(formDefId + "_" + clientType);
        String time = "";
        // Empty string when there is no record or no time. Otherwise uses the same pattern as the
        // stored timestamp.
        if (checkoutModel != null && checkoutModel.getTime() != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            time = df.format(checkoutModel.getTime());
        }
        return time;
    }
}
