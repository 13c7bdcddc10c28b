package uts.sdk.modules.LPTencentFace

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 启动人脸识别的参数对象。
 */
open class LpTencentFaceStartOptions (
	/** 识别模式 */
	open var mode: String? = null,
	/** 腾讯云 AppId */
	@JsonNotNull
	open var appId: String,
	/** 本次识别订单号 */
	@JsonNotNull
	open var orderNo: String,
	/** 待识别用户标识 */
	@JsonNotNull
	open var userId: String,
	/** 签名随机串 */
	@JsonNotNull
	open var nonce: String,
	/** 签名摘要 */
	@JsonNotNull
	open var sign: String,
	/** 人脸 faceId */
	open var faceId: String? = null,
	/** 授权 licence */
	@JsonNotNull
	open var licence: String,
	/** API 版本 */
	open var apiVersion: String? = null,
	/** SDK UI 主题 */
	open var sdkTheme: String? = null,
	/** 是否静音 */
	open var sdkMute: Boolean? = null,
	/** 是否播放操作提示音 */
	open var sdkPlayVoice: Boolean? = null,
	/** 是否录制视频 */
	open var sdkRecordVideo: Boolean? = null,
	/** 是否检查视频 */
	open var sdkCheckVideo: Boolean? = null,
	/** 是否横屏 */
	open var sdkIsLandscape: Boolean? = null,
	/** 是否使用海外 SDK */
	open var sdkIsAbroad: Boolean? = null,
	/** 是否显示切换摄像头按钮 */
	open var sdkCameraSwitch: Boolean? = null,
	/** 是否输出 SDK 日志 */
	open var sdkIsEnableLog: Boolean? = null,
	/** 提示文案展示位置 */
	open var sdkTipsLoc: String? = null,
	/** 人脸检测阶段自定义提示文案 */
	open var sdkCustomTipsInDetect: String? = null,
	/** 上传阶段自定义提示文案 */
	open var sdkCustomTipsInUpload: String? = null,
	/** 底部自定义提示文案 */
	open var sdkBottomCustomTips: String? = null,
	/** 比对方式 */
	open var sdkCompareType: String? = null,
) : UTSObject()
