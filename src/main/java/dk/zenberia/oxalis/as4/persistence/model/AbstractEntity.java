package dk.zenberia.oxalis.as4.persistence.model;

import dk.zenberia.oxalis.as4.persistence.util.AuditEntityListener;

import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.LocalDateTime;

import org.hibernate.proxy.HibernateProxy;

/**
 * Base class of the audited entities: a database generated id plus created/updated audit columns,
 * which {@link AuditEntityListener} fills on persist and update.
 * <p>
 * Equality is by id and real entity class, so a lazy proxy equals the instance it stands for.
 * Instances without an id are only equal to themselves.
 */
@MappedSuperclass
@EntityListeners(AuditEntityListener.class)
public abstract class AbstractEntity {

    /**
     * IDENTITY leaves the id null until the insert is executed. Until then equals treats the
     * entity as distinct from every other instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "created_date")
    private LocalDateTime createdDate;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "update_date")
    private LocalDateTime updateDate;

    @Column(name = "updated_by")
    private String updatedBy;

    /**
     * There is no setter, so only JPA assigns the id.
     */
    public Long getId() {
        return id;
    }

    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setUpdateDate(LocalDateTime updateDate) {
        this.updateDate = updateDate;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Proxies are subclasses of the entity, so instanceof lets them through. The class
        // comparison below then checks the real type.
        if (!(o instanceof AbstractEntity)) {
            return false;
        }
        AbstractEntity other = (AbstractEntity) o;
        // Two entities of different classes with the same id are not equal.
        if (effectiveClass(this) != effectiveClass(other)) {
            return false;
        }
        // getId() rather than the field, because on a proxy the field is not populated.
        Long myId = getId();
        // A null id is only equal to the same instance, which was handled above.
        return myId != null && myId.equals(other.getId());
    }

    @Override
    public final int hashCode() {
        // Class based so the hash stays the same when the id is assigned on persist.
        return effectiveClass(this).hashCode();
    }

    /**
     * The entity class behind a possible proxy, read without initialising the proxy.
     */
    private static Class<?> effectiveClass(Object o) {
        // Reads the class from the lazy initializer, so the proxy is not loaded from the database.
        if (o instanceof HibernateProxy) {
            return ((HibernateProxy) o).getHibernateLazyInitializer().getPersistentClass();
        }
        return o.getClass();
    }
}
