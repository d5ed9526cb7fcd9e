<?xml version="1.0" encoding="UTF-8"?>
<app>
	<name></name>
	<version>1.0</version>
	<buildNo>1</buildNo>
	<developer id="" url="" tablePrefix=""></developer>
	<categoryVisible>true</categoryVisible>
	<description></description>
	<details></details>
	<installDate></installDate>
	<productId></productId>
	<modelAdministrator></modelAdministrator>
	<reloadable>true</reloadable>
	<depend versions=""></depend>
	<installListener></installListener>
	<startListener></startListener>
	<stopListener></stopListener>
	<upgradeListener></upgradeListener>
	<uninstallListener></uninstallListener>
	<pluginListener></pluginListener>
	<requires></requires>
	<properties></properties>
	<deployment></deployment>
</app>
