<#ftl output_format="HTML">
<#-- Fields of the export Cucumber features task form; the host adds the form and its submit button. -->
<#macro fieldError field><#if (errors!{})[field]??><div style="color: #c00">${errors[field]}</div></#if></#macro>
<div>
    <label for="xray-server">${i18n.getText('export-cucumber-features.server')}</label>
    <select id="xray-server" name="server">
        <option value="-1">${i18n.getText('export-cucumber-features.server.select')}</option>
<#list (serverMap!{}) as id, name>
        <option value="${id}"<#if server?? && id == server> selected</#if>>${name}</option>
</#list>
    </select>
    <@fieldError 'server'/>
</div>
<div>
    <label for="xray-issues">${i18n.getText('export-cucumber-features.issues')}</label>
    <input type="text" id="xray-issues" name="issues" value="${issues!}">
    <@fieldError 'issues'/>
</div>
<div>
    <label for="xray-filter">${i18n.getText('export-cucumber-features.filter')}</label>
    <input type="text" id="xray-filter" name="filter" value="${filter!}">
    <@fieldError 'filter'/>
</div>
<div>
    <label for="xray-filePath">${i18n.getText('export-cucumber-features.filepath')}</label>
    <input type="text" id="xray-filePath" name="filePath" value="${filePath!}">
    <@fieldError 'filePath'/>
</div>
