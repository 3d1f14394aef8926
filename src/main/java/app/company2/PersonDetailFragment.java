package app.company2;

import android.view.ViewGroup;

import java.io.File;

import app.model.AssignmentRepository;
import app.model.FlaggedEntity;
import app.model.ViewMode;
import contacts.Person;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

/**
 * The detail page of a person (a speaker or contact of the fair): photo, position, organisation, web page, social
 * links and the information about the person.
 */
public class PersonDetailFragment extends EntityDetailFragment {

    private Person person;

    @Override
    protected FlaggedEntity loadEntity(String id) {
        person = (Person) AssignmentRepository.forClass(Person.class).findById(ViewMode.DETAIL, id);
        return person;
    }

    @Override
    protected String getEntitySubtitle() {
        return person.getSummary();
    }

    @Override
    protected String getHtml() {
        return person.getInfo();
    }

    @Override
    protected File getImageFile() {
        return FileStorage.INSTANCE.getPersonFile(person.getImage());
    }

    @Override
    protected String getLinkUrl() {
        return person.getWeb();
    }

    @Override
    protected void populateSections() {
        super.populateSections();
        addSocialIcons((ViewGroup) rootView.findViewById(R.id.detail_social), 0, person, inflater);
    }
}
