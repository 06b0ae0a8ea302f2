/*
 * Serves the validation report from the sonar service on two GET endpoints under /sonar, and
 * builds a fresh report through createReport on every request. The text endpoint walks each
 * function result once. It feeds a profiler summary and collects the failing functions, then
 * prints their messages after the summary. The report endpoint puts the function report into the
 * model for the sonar view.
 */
package pl.dormezo.mpp.controller.sonar;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.hyperon.runtime.profiler.CommonProfiler;
import pl.dormezo.hyperon.runtime.profiler.ProfilerHelper;
import pl.dormezo.mpp.mp.service.function.ValidationResult;
import pl.dormezo.mpp.mp.service.sonar.FunctionResult;
import pl.dormezo.mpp.mp.service.sonar.SonarReport;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;

/**
 * Sonar controller
 */
@Controller
@RequestMapping("/sonar")
public class SonarController {

  @Autowired
  private SonarService sonarService;


  /**
   * Do validation and create Html/Text report
   *
   * @param response http response
   * @throws IOException any io error occur
   */
  @GetMapping(value = "/text", produces = MediaType.TEXT_HTML_VALUE)
  public void functionsProfiler(HttpServletResponse response) throws IOException {
    final CommonProfiler report = new CommonProfiler();

    final PrintWriter writer = response.getWriter();


    // Insertion order keeps the error details in the same order as the functions in the report. A
    // repeated function code replaces the earlier result but keeps its first position, so only its
    // last messages are printed.
    Map<String, ValidationResult> errMap = new LinkedHashMap<>();
    final SonarReport sonarReport = sonarService.createReport();
    for (FunctionResult fr : sonarReport.getFunctionReport().getFunctions()) {
      ValidationResult result = fr.getValidationResult();
      if (!result.getMessages().isEmpty()) {
        // The message count goes in as the time value, so a function with 3 messages is recorded
        // as "[ ERR ] code" with 3, and a clean one as "[ OK  ] code" with 0.
        report.addTime("[ ERR ] " + fr.getCode(), result.getMessages().size());
        errMap.put(fr.getCode(), result);
      } else {
        report.addTime("[ OK  ] " + fr.getCode(), 0);
      }
    }
    ProfilerHelper.writeSummary(writer, report.getStatistics(), "function report");
    writer.println();
    writer.println();
    // print error details
    for (Map.Entry<String, ValidationResult> e : errMap.entrySet()) {
      writer.println("=== " + e.getKey());
      for (SonarValidationMessage m : e.getValue().getMessages()) {
        writer.println("        " + m);
      }
      writer.println();
    }
  }


  /**
   * Do validation and create sonar report
   *
   * @param model    model
   * @param response http response
   * @return sonar report view name
   */
  @GetMapping("/report")
  public String test(Model model, HttpServletResponse response) {
    // Standard no-cache headers for HTTP/1.1 and HTTP/1.0 clients, so a reload asks the server
    // again and rebuilds the report instead of showing a stored copy.
    response.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
    response.setHeader("Pragma", "no-cache");
    final SonarReport report = sonarService.createReport();
    model.addAttribute("report", report.getFunctionReport());
    return "sonar";
  }
}
