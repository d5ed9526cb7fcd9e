<?xml version="1.0" encoding="UTF-8"?>
<profile>
	<realAppId></realAppId>
	<realVersion></realVersion>
	<trackId></trackId>
	<deviceType>1</deviceType>
	<osType></osType>
	<resourceType></resourceType>
	<resourceURI></resourceURI>
	<backupable>false</backupable>
	<cascadeRemove>false</cascadeRemove>
	<autoDistribute>false</autoDistribute>
	<ssoType></ssoType>
</profile>
