<#ftl output_format="HTML">
<#-- Renders one entry of suggestions.yml (SuggestionContent: suggestion + shared headings) as the
     HTML description that the function editor shows beside a suggestion. -->
<#assign s = suggestion>
<#assign h = headings>
<div class="suggestion">
<#if s.name??><p class="suggestion-signature"><#if s.type??><i>${s.type}</i> </#if><b>${s.name}</b><#if s.args??>(<#list s.args as a><#if a.type??>${a.type} </#if>${a.name!}<#sep>, </#list>)</#if></p></#if>
<#if s.deprecated??><p class="suggestion-deprecated"><b>${h.deprecated!}</b> ${s.deprecated}</p></#if>
<#if s.desc??><p>${s.desc}</p></#if>
<#if s.params?has_content><p><b>${h.params!}</b></p><ul><#list s.params as p><li><code>${p.name!}</code> ${p.desc!}</li></#list></ul></#if>
<#if s.returns??><p><b>${h.returns!}</b> ${s.returns}</p></#if>
<#if s.thrown?has_content><p><b>${h.thrown!}</b></p><ul><#list s.thrown as t><li><code>${t.exc!}</code> ${t.desc!}</li></#list></ul></#if>
<#if s.example?has_content><p><b>${s.exampleAlternativeHeading!(h.example!)}</b></p><pre><#list s.example as line>${line}<#sep>
</#list></pre></#if>
<#if s.output??><p><b>${s.outputAlternativeHeading!(h.output!)}</b></p><pre>${s.output}</pre></#if>
<#if s.see?has_content><p><b>${h.see!}</b> <#list s.see as ref><code>${ref}</code><#sep>, </#list></p></#if>
<#if s.since??><p><b>${h.since!}</b> ${s.since}</p></#if>
</div>
