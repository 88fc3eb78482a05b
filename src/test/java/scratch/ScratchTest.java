package scratch;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.controller.MigrationController;
import com.evvania.katalon.migration.model.*;
import java.nio.file.*;
import java.util.stream.*;
import org.junit.jupiter.api.Test;

public class ScratchTest {
	@Test
	void run() throws Exception {
		String from = System.getProperty("from", "10");
		Path src = Path.of("src/test/resources/projects/ks" + from);
		Path dst = Path.of("target/scratch/ks" + from + "-" + System.currentTimeMillis());
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : s.collect(Collectors.toList())) {
				Path t = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
			}
		}
		ProjectEntity project = ProjectController.getInstance().openProject(dst.toString());
		MigrationController c = new MigrationController();
		MigrationPlan plan = c.fetchMigrationPlan(from, "11");
		MigrationAttempt a = c.initializeMigrationAttempt(project, plan);
		c.dryRun(a, u -> {});
		c.apply(a, u -> {});
		System.out.println("STATUS " + a.getStatus() + " dir " + a.getMigrationAttemptDirPath());
		System.out.println(Files.readString(a.getLogFilePath()));
		System.out.println(Files.exists(a.getDiffFilePath()) ? Files.readString(a.getDiffFilePath()) : "no diff");
		System.out.println(Files.readString(a.getMetadataJsonPath()));
	}
}
