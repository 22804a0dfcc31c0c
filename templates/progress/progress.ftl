<#-- Progress of the requirements under rootReq: the figures of now (statman.getArrayData) and, in the
     plug-in, their course over the revisions of the project in its version control system. There
     statman is report.StatisticManager: it writes a "statistic" entry for each revision of the
     project into statistics_<coverage source>.xml beside it and fills in the figures of the entries
     that have none from a checkout of that revision; progress (report.Progress) reads that file and
     draws the graphics into graphics/ beside this report. The report settings dateFrom, dateTo
     (as Date.toString() writes them) and step ("1 week 2 day") narrow the graphics. The command
     line and the services have no version control client (statman is StatisticManagerCLI): there
     only the figures of now are shown. -->
<#-- The id a node has in the project. The plug-in and the services render on an instance tree
     (core.instancer.Instantiator), whose root node "root" stands at /Instances/<template id>; the
     qualified ids there are read relative to that root, as the instance tree resolves them. -->
<#function projectId node>
	<#local qid = node.getQualifiedId()>
	<#local base = root.getQualifiedId()>
	<#return (base != "/" && qid?starts_with(base + "/"))?then(qid?remove_beginning(base), qid)>
</#function>
<#assign names = ["number of requirements", "number of test purposes", "number of leaves",
	"number coverage (green status)", "number coverage (red status)",
	"percent coverage (green status)", "percent coverage (red status)"]>
<#assign now = statman.getArrayData(rootReq, coverage)>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title>Progress of ${projectId(rootReq)?html}</title>
</head>
<body>
<h1>Progress of ${projectId(rootReq)?html}</h1>
<p>${progress.getDateTime()?html}</p>
<h2>Now</h2>
<table border="1">
	<#list names as name><tr><td>${name?html}</td><td>${now[name]}</td></tr></#list>
</table>
<#if statman.refreshRecordsList??>
<h2>Revisions</h2>
<#if statman.isDateCorrect(dateFrom!"", dateTo!"")>
${statman.refreshRecordsList()}<#if !statman.isInfoExist()>${statman.getDataRecord()}</#if>
</#if>
<#if statman.getErrorMsg()??><p>Version control: ${statman.getErrorMsg()?html}</p></#if>
${progress.readReport(statman.getPath())}
<#assign revisions = progress.getarrayRevision()>
<#assign dates = progress.getarrayDate()>
<table border="1">
	<tr><th>Revision</th><th>Date</th><#list names as name><th>${name?html}</th></#list></tr>
	<#list revisions as revision>
	<#assign data = progress.getArrayData(revision?index)>
	<tr><td>${revision?html}</td><td>${dates[revision?index]?html}</td><#list names as name><td>${data[name]}</td></#list></tr>
	</#list>
</table>
<#if (revisions?size > 1)>
<#list ["percent", "count", "amount"] as graph>
<h3>${graph?cap_first}</h3>
<div style="position: relative">
<#if dateFrom?? || dateTo?? || step??>
${progress.generateGraphicSpecial(graph, dateFrom!"", dateTo!"", step!"", "", "", "true")}
<#else>
${progress.generateGraphic(graph, "", "", "true")}
</#if>
</div>
</#list>
</#if>
</#if>
</body>
</html>
