/*
 * Shows a brand on the shared entity detail page. loadEntity fetches the brand with its detail
 * columns and keeps it in a field that every other override reads. Those overrides therefore
 * depend on loadEntity having run, which createContentView does before binding.
 */
package app.company2;

import java.io.File;

import app.brand.BrandEntity;
import app.model.AssignmentRepository;
import app.model.FlaggedEntity;
import app.model.ViewMode;
import de.teldatix.android.eyeguidecf.FileStorage;

/**
 * The detail page of a brand: its logo, the company that carries it and its description.
 */
public class BrandDetailFragment extends EntityDetailFragment {

    private BrandEntity brand;

    @Override
    protected FlaggedEntity loadEntity(String id) {
        brand = (BrandEntity) AssignmentRepository.forClass(BrandEntity.class).findById(ViewMode.DETAIL, id);
        return brand;
    }

    @Override
    protected String getEntitySubtitle() {
        return brand.getSummary();
    }

    @Override
    protected String getHtml() {
        return brand.getInfo();
    }

    @Override
    protected File getImageFile() {
        return FileStorage.INSTANCE.getBrandFile(brand.getLogo());
    }

    @Override
    protected String getCompanyId() {
        return brand.getCompanyId();
    }
}
