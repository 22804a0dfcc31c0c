<#-- The specification of rootReq and the requirements under it: a heading with id and name, the
     description, and the attributes; with attrFilter (a list of attribute names, or, as the command
     line gives it, one string of names separated by commas) only those. -->
<#if attrFilter?? && attrFilter?is_string><#assign attrFilter = attrFilter?split(",")></#if>
<#-- The id a node has in the project. The plug-in and the services render on an instance tree
     (core.instancer.Instantiator), whose root node "root" stands at /Instances/<template id>; the
     qualified ids there are read relative to that root, as the instance tree resolves them. -->
<#function projectId node>
	<#local qid = node.getQualifiedId()>
	<#local base = root.getQualifiedId()>
	<#return (base != "/" && qid?starts_with(base + "/"))?then(qid?remove_beginning(base), qid)>
</#function>
<#macro requirement node level>
	<h${level}>${node.getId()?html}<#if node.getName()??> ${node.getName()?html}</#if></h${level}>
	<div>${node.getDescription()!""}</div>
	<#list node.attrs().getLocalAttributeKeys()?sort as key>
		<#assign attr = node.attrs().getAttribute(key)>
		<#if attr?? && (attrFilter?? && attrFilter?seq_contains(key) || !attrFilter?? && attr.isUserVisible())>
	<p>${key?html}: ${node.attrs().getStringAttributeValue(key, "")?html}</p>
		</#if>
	</#list>
	<#list node.getWorkChildren() as child>
		<#if child.getType() == "Requirement"><@requirement child, (level < 6)?then(level + 1, 6)/></#if>
	</#list>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title>${projectId(rootReq)?html}</title>
</head>
<body>
<@requirement rootReq, 1/>
</body>
</html>
