package app.company2;

import java.io.File;

import app.job.Job;
import app.model.AssignmentRepository;
import app.model.FlaggedEntity;
import app.model.ViewMode;
import de.teldatix.android.eyeguidecf.FileStorage;

/**
 * The detail page of a job offer (the jobs host): where it is, the company offering it and its description.
 */
public class PlaceDetailFragment extends EntityDetailFragment {

    private Job job;

    @Override
    protected FlaggedEntity loadEntity(String id) {
        job = (Job) AssignmentRepository.forClass(Job.class).findById(ViewMode.DETAIL, id);
        return job;
    }

    @Override
    protected String getEntitySubtitle() {
        return job.getSummary();
    }

    @Override
    protected String getHtml() {
        return job.getDescription();
    }

    @Override
    protected File getImageFile() {
        return FileStorage.INSTANCE.getJobFile(job.getImageKey());
    }

    @Override
    protected String getCompanyId() {
        return job.getCompanyId();
    }

    @Override
    protected String getLinkUrl() {
        return job.getUrl();
    }
}
