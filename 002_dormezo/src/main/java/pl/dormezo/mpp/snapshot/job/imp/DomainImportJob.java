/*
 * Imports domain definitions from a snapshot, one profile at a time, and folds the per-profile
 * outcomes into a single DomainJobResult. importDomainPerProfile walks the direct subdirectories
 * of the root path and skips any that lack a definition XML. For each remaining profile,
 * buildDomainDefinitionXml reads that XML, walks the profile's configuration tree with a
 * DomainReaderVisitorImpl, and attaches the collected elements to the definition before handing it
 * to domainService. importElements then marks the whole job as ERROR if any profile result is
 * invalid or not OK. Any exception is turned into a single result keyed "ERROR".
 */
package pl.dormezo.mpp.snapshot.job.imp;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.DomainValidationResult;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainDefinitionXmlHelper;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainDirectoryAnalyzer;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainReaderVisitor;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainReaderVisitorImpl;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.utils.Messages;

class DomainImportJob extends ImportJob {

  private static final Logger log = LoggerFactory.getLogger(DomainImportJob.class);
  /**
   * Passed as the first argument of the only XMLValidationMessage that globalError builds.
   */
  private static final String DOMAIN_ERROR_LEVEL = "DOMAIN_IMPORT";

  /**
   * Called once per profile that has a definition file, and its result is stored under that
   * profile name.
   */
  private final SnapshotImportDomainService domainService;

  /**
   * Creates new job instance.
   *
   * @param rootPath        root path of this job for every profile (direct subdirectories are profiles names themselves)
   * @param securityContext security context
   */
  DomainImportJob(SnapshotImportDomainService domainService, Path rootPath, SecurityContext securityContext) {
    super(rootPath, securityContext);
    this.domainService = domainService;
  }

  @Override
  public SnapshotElement getJobName() {
    return SnapshotElement.DOMAIN;
  }

  @Override
  public ImportJobResult importElements() {
    DomainJobResult importJobResult;
    try {
      Map<String, DomainImportResult> resultPerProfile = importDomainPerProfile();
      // The two checks look at different things: validation validity and import status. For
      // example, a profile whose validation result is valid but whose status is ERROR still fails
      // the job. With no profiles, both checks return false and the job succeeds with an empty
      // map.
      if (wasImportInvalid(resultPerProfile.values()) || wasSomethingWrongDuringImport(resultPerProfile.values())) {
        importJobResult = new DomainJobResult(GeneralImportStatus.ERROR,
            Messages.message("snapshot.import.domain.notValid"), resultPerProfile);
      } else {
        importJobResult = new DomainJobResult();
        importJobResult.addToImportResultsToProfiles(resultPerProfile);
      }
    } catch (Exception e) {
      // This catches everything from the walk, including IOException from the directory stream or
      // file walk and the ImportSnapshotException thrown by the helpers. The profile results
      // gathered so far are therefore replaced by the single global error entry.
      log.error(e.getMessage(), e);
      importJobResult = new DomainJobResult(GeneralImportStatus.ERROR, e.getMessage(), globalError(e.getMessage()));
    }
    return importJobResult;
  }

  /**
   * Builds an immutable one-entry map under the key "ERROR". It holds an ERROR-status result whose
   * validation result is marked not valid and carries the exception message as its only message,
   * so consumers see the failure in the same shape as per-profile results.
   */
  private Map<String, DomainImportResult> globalError(String message) {
    DomainValidationResult validationResult = new DomainValidationResult(false, 1,
        Sets.newHashSet(
            new XMLValidationMessage(DOMAIN_ERROR_LEVEL, message)
        ));
    final DomainImportResult result = new DomainImportResult(GeneralImportStatus.ERROR, message);
    result.withValidationResult(validationResult);
    return ImmutableMap.of("ERROR", result);
  }

  /**
   * Results without a validation result are skipped, so a null validation result never counts as
   * invalid.
   */
  private boolean wasImportInvalid(Collection<DomainImportResult> results) {
    return results.stream().filter(r -> r.getValidationResult() != null)
        .anyMatch(r -> !r.getValidationResult().isValid());
  }

  private boolean wasSomethingWrongDuringImport(Collection<DomainImportResult> results) {
    return results.stream().anyMatch(r -> r.getImportStatus() != GeneralImportStatus.OK);
  }

  /**
   * Each direct child of the root path is treated as a profile, and its normalized file name
   * becomes the map key. For example, child "P1" is used only if "<child>/<DOMAIN_DEF
   * path>/P1.xml" exists. Two children that normalize to the same name overwrite each other in the
   * HashMap. Only NotDirectoryException is wrapped; other IOExceptions propagate to
   * importElements.
   */
  private Map<String, DomainImportResult> importDomainPerProfile() throws IOException {
    Map<String, DomainImportResult> resultPerProfile = new HashMap<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootJobDirectoryPath)) {
      for (Path rootPathForProfile : stream) {
        final Path profileDirectory = rootPathForProfile.getFileName();
        final String profileName = PathUtils.normalizePath(profileDirectory.toString());
        if (Files.notExists(rootPathForProfile.resolve(SnapshotPath.DOMAIN_DEF.getPath()).resolve(profileName + ".xml"))) {
          // the export leaves only empty directories for a profile without domain types
          continue;
        }
        // Only the file name of the child is passed on as profileDirectory, not the full path.
        DomainDefinition domainDefinitionXml = buildDomainDefinitionXml(rootPathForProfile, profileDirectory, profileName);
        DomainImportResult domainImportResult = domainService.importDomain(profileName, domainDefinitionXml);
        resultPerProfile.put(profileName, domainImportResult);
        log.debug("Domain import result: {}", domainImportResult);
      }
      return resultPerProfile;
    } catch (NotDirectoryException e) {
      throw new ImportSnapshotException("Problem with resolving root path", e);
    }
  }

  /**
   * The order matters: the definition is read first because the visitor's
   * DomainDefinitionXmlHelper wraps it. The configuration tree is walked next. Only then are the
   * visitor's collected root elements installed, as a new DomainElements, in place of the
   * definition's own.
   */
  private DomainDefinition buildDomainDefinitionXml(Path rootPathForProfile, Path profileDirectory, String profileName)
      throws IOException {
    DomainDefinition domainDefinitionXml = getDomainDefinitionXml(rootPathForProfile, profileName);
    DomainReaderVisitor<Path> visitor = buildDomainFileSystemVisitor(profileDirectory, domainDefinitionXml);
    Path pathToConfiguration = rootPathForProfile.resolve(SnapshotPath.DOMAIN_CONF.getPath());
    log.debug("Path to configuration is: {} and start analyzing this path", pathToConfiguration);
    Files.walkFileTree(pathToConfiguration, visitor);
    DomainElements elements = new DomainElements();
    elements.getDomainElement().addAll(visitor.getDomainElements());
    log.debug("Finished walking on domain configuration tree with number of root elements: {}",
        elements.getDomainElement().size());
    domainDefinitionXml.setDomainElements(elements);
    return domainDefinitionXml;
  }

  private DomainDefinition getDomainDefinitionXml(Path rootPathForProfile, String profileName) {
    Path pathToDefinition = rootPathForProfile.resolve(SnapshotPath.DOMAIN_DEF.getPath()).resolve(profileName
        + ".xml");
    try {
      return DomainXMLUtils.getDomainFromZip(pathToDefinition);
    } catch (IOException e) {
      // The original IOException is not attached as a cause; only the path appears in the message,
      // which importElements then reports.
      throw new ImportSnapshotException(
          String.format("Problem with reading definition file: %s", pathToDefinition));
    }
  }

  /**
   * The visitor receives the directory name derived by FileSystemSnapshotHelper from the profile's
   * file name. The same helper instance is shared with the DomainDirectoryAnalyzer.
   */
  private DomainReaderVisitor<Path> buildDomainFileSystemVisitor(Path profileDirectory,
                                                                 DomainDefinition domainDefinitionXml) {
    FileSystemSnapshotHelper fileHelper = new FileSystemSnapshotHelper();
    return new DomainReaderVisitorImpl(fileHelper.getDirectoryName(profileDirectory), fileHelper,
        new DomainDefinitionXmlHelper(domainDefinitionXml), new DomainDirectoryAnalyzer(fileHelper)
    );
  }
}
