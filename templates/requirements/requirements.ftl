<#-- Lists the requirements under rootReq: qualified id, name, description and the user-visible attributes. -->
<#-- The id a node has in the project. The plug-in and the services render on an instance tree
     (core.instancer.Instantiator), whose root node "root" stands at /Instances/<template id>; the
     qualified ids there are read relative to that root, as the instance tree resolves them. -->
<#function projectId node>
	<#local qid = node.getQualifiedId()>
	<#local base = root.getQualifiedId()>
	<#return (base != "/" && qid?starts_with(base + "/"))?then(qid?remove_beginning(base), qid)>
</#function>
<#macro requirement node>
	<tr>
		<td>${projectId(node)?html}</td>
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
<title>Requirements of ${projectId(rootReq)?html}</title>
</head>
<body>
<h1>Requirements of ${projectId(rootReq)?html}</h1>
<table border="1">
	<tr><th>Id</th><th>Name</th><th>Description</th><th>Attributes</th></tr>
	<#list rootReq.getWorkChildren() as child>
		<#if child.getType() == "Requirement"><@requirement child/></#if>
	</#list>
</table>
</body>
</html>
