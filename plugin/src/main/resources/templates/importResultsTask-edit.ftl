<#ftl output_format="HTML">
<#-- Fields of the import results task form; the host adds the form and its submit button.
     The fields of the chosen format are drawn by the script below from the "formats" JSON. -->
<#macro fieldError field><#if (errors!{})[field]??><div style="color: #c00">${errors[field]}</div></#if></#macro>
<div>
    <label for="xray-importServer">${i18n.getText('import-cucumber-features.server')}</label>
    <select id="xray-importServer" name="importServer">
        <option value="-1">${i18n.getText('import-cucumber-features.server.select')}</option>
<#list (serverMap!{}) as id, name>
        <option value="${id}"<#if importServer?? && id == importServer> selected</#if>>${name}</option>
</#list>
    </select>
    <@fieldError 'importServer'/>
</div>
<div>
    <label for="xray-format">${i18n.getText('import-cucumber-features.format')}</label>
    <select id="xray-format" name="format">
<#list (formatList!{}) as name, suffix>
        <option value="${suffix}"<#if format?? && suffix == format> selected</#if>>${name}</option>
</#list>
    </select>
    <@fieldError 'format'/>
</div>
<div id="xray-format-fields"></div>
<script>
(function () {
    var formats = ${(formats!'{}')?no_esc};
    var errors = {<#list (errors!{}) as k, v>"${k?js_string?no_esc}": "${v?js_string?no_esc}"<#sep>, </#list>};
    var infoSwitcher = "${(inputInfoSwitcher!'filePath')?js_string?no_esc}";
    var switcherLabels = {filePath: "${i18n.getText('import-cucumber-features.info-switcher.filePath')?js_string?no_esc}",
                          text: "${i18n.getText('import-cucumber-features.info-switcher.text')?js_string?no_esc}"};
    var select = document.getElementById('xray-format');
    var box = document.getElementById('xray-format-fields');

    function esc(s) {
        return String(s == null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;')
            .replace(/>/g, '&gt;').replace(/"/g, '&quot;');
    }

    function draw() {
        var format = null;
        for (var name in formats) {
            if (formats[name].suffix === select.value) {
                format = formats[name];
            }
        }
        var html = '';
        (format ? format.configurableFields : []).forEach(function (field) {
            html += '<div><label for="xray-' + esc(field.key) + '">' + esc(field.label) + (field.required ? ' *' : '') + '</label> '
                + '<input type="text" id="xray-' + esc(field.key) + '" name="' + esc(field.key) + '" value="' + esc(field.configuration) + '">';
            if (field.key === 'info') {
                ['filePath', 'text'].forEach(function (value) {
                    html += ' <label><input type="radio" name="inputInfoSwitcher" value="' + value + '"'
                        + (value === infoSwitcher ? ' checked' : '') + '> ' + esc(switcherLabels[value]) + '</label>';
                });
            }
            if (errors[field.key]) {
                html += '<div style="color: #c00">' + esc(errors[field.key]) + '</div>';
            }
            html += '</div>';
        });
        box.innerHTML = html;
    }

    select.onchange = draw;
    draw();
})();
</script>
