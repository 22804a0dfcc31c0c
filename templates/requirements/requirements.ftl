<#-- Lists the requirements under rootReq: qualified id, name, description and the user-visible attributes. -->
<#macro requirement node>
	<tr>
		<td>${node.getQualifiedId()?html}</td>
		<td>${(node.getName()!"")?html}</td>
		<td>${node.getDescription()!""}</td>
		<td>
		<#list node.attrs().getLocalAttributeKeys()?sort as key>
			<#assign attr = node.attrs().getAttribute(key)>
			<#if attr?? && attr.isUserVisible()>
			<div>${key?html} = ${node.attrs().getStringAttributeValue(key, "")?html}</div>
			</#if>
		</#list>
		</td>
	</tr>
	<#list node.getWorkChildren() as child>
		<#if child.getType() == "Requirement"><@requirement child/></#if>
	</#list>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title>Requirements of ${rootReq.getQualifiedId()?html}</title>
</head>
<body>
<h1>Requirements of ${rootReq.getQualifiedId()?html}</h1>
<table border="1">
	<tr><th>Id</th><th>Name</th><th>Description</th><th>Attributes</th></tr>
	<#list rootReq.getWorkChildren() as child>
		<#if child.getType() == "Requirement"><@requirement child/></#if>
	</#list>
</table>
</body>
</html>
