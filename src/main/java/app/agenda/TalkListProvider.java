package app.agenda;

import app.model.ViewMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The lectures the visitor marked as favourites and that have not started yet: those to remind of.
 */
public class TalkListProvider {

    public ArrayList<Lecture> getLectures(ViewMode mode) {
        ArrayList<Lecture> lectures = new ArrayList<>();
        Date now = new Date();
        for (Object o : (List) new FavouritesProvider().load(mode)) {
            if (o instanceof Lecture && ((Lecture) o).getBeginDate() != null && ((Lecture) o).getBeginDate().after(now)) {
                lectures.add((Lecture) o);
            }
        }
        return lectures;
    }
}
