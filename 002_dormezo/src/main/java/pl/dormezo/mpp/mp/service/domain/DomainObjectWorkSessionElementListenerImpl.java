package pl.dormezo.mpp.mp.service.domain;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionElementListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class DomainObjectWorkSessionElementListenerImpl implements WorkSessionElementListener {

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private DomainElementDao deDao;

    /**
     * Runs after injection, so workSessionService is set by then. Only domain object elements are
     * routed to this listener.
     */
    @PostConstruct
    public void registerAsListeners() {
        workSessionService.registerElementListener(MpElementType.DOMAIN_OBJECT, this);
    }

    @Override
    @Transactional
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        // Statuses other than rejected and published are ignored.
        if (status == WorkSessionStatus.REJECTED) {
            deleteObject(id);
        } else if (status == WorkSessionStatus.PUBLISHED) {
            publishObject(id);
        }
    }

    /**
     * A rejected element is deleted by id.
     */
    private void deleteObject(final int id) {
        deDao.delete(id);
    }

    /**
     * Publikuj obiekt
     */
    private void publishObject(final int id) {
        // Pobieram produkt, ktory publikujemy
        DomainElement clone = deDao.findOne(id);
        // Pobieram obiekt, z ktorego klon jest utworzony
        DomainElement base = this.getClonedFrom(clone);

        // Publikuj klon
        clone.setHead(true);
        // Przedstaw fakt sklonowania obiektu w ramach sesji
        clone.touch();

        // An element with no copy source is only made head and touched; no other element changes.
        if (base != null) {
            // Odwoluj head'a z bazowego obiektu
            base.setHead(false);
            // Przedstaw fakt sklonowania obiektu w ramach sesji
            base.touch();

            // Zmien wlascicieli dzieci
            for (DomainElement child : base.getChildren()) {
                // Ustaw klona jako rodzica
                child.setParent(clone);

                // Przedstaw fakt sklonowania obiektu w ramach sesji
                child.touch();
            }
        }
    }

    /**
     * Returns null when the element has no copyFromId.
     */
    private DomainElement getClonedFrom(DomainElement object) {
        final Integer copyFromId = object.getCopyFromId();
        if (copyFromId != null) {
            return deDao.findOne(copyFromId);
        }

        return null;
    }
}
