{
	"uuid": "<#uuid>",
	"processName": "<#title>",
	"processDocument": "",
	"page": {"width": 1600, "height": 2500, "padding": 60, "showGrid": true, "gridSize": 15, "backgroundColor": "255,255,255"},
	"processProperties": {
		"versionId": "<#uuid>",
		"processGroupId": "<#processGroupId>",
		"processGroupName": "<#title>",
		"categoryName": "<#categoryName>",
		"engineType": <#engineType>,
		"versionNo": 1,
		"versionStatus": 0,
		"processAdministrator": "<#processAdministrator>",
		"createUser": "<#processAdministrator>",
		"createTime": "<#createTime>",
		"updateTime": "<#updateTime>",
		"releaseTime": "<#releaseTime>"
	},
	"elements": {}
}
