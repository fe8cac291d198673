/*
 * JPA lifecycle callbacks that stamp audit fields on AbstractEntity instances: creation time and
 * user before the first insert, and update time and user before each update. The user comes from
 * the current security context's account, or the fixed name "oxalis" when there is no context or
 * no account.
 */
package dk.zenberia.oxalis.as4.persistence.util;

import dk.zenberia.oxalis.as4.persistence.model.AbstractEntity;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.rest.security.SecurityContext;
import dk.zenberia.oxalis.as4.rest.security.SecurityContextHolder;

import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.time.LocalDateTime;

public class AuditEntityListener {

    @PrePersist
    public void onCreate(AbstractEntity entity) {
        if(entity != null) {
            // Only fields still null are filled, so creation values set by the caller before
            // persisting are kept.
            if(entity.getCreatedDate() == null) {
                entity.setCreatedDate(LocalDateTime.now());
            }

            if(entity.getCreatedBy() == null) {
                entity.setCreatedBy(getUser());
            }
        }
    }

    @PreUpdate
    public void onUpdate(AbstractEntity entity) {
        if(entity != null) {
            // Unlike onCreate, the update time and user are overwritten on every update.
            entity.setUpdateDate(LocalDateTime.now());
            entity.setUpdatedBy(getUser());
        }
    }

    private String getUser() {

        String user = "oxalis";
        SecurityContext ctx = SecurityContextHolder.getSecurityContext();
        if(ctx != null) {
            Account account = ctx.getAccount();
            if (account != null) {
                user = account.getUsername();
            }
        }
        return user;
    }
}
