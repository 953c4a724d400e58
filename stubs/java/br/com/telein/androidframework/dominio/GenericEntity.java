// Stand-in for the library class br.com.telein.androidframework.dominio.GenericEntity, written for this project.
package br.com.telein.androidframework.dominio;

/**
 * Base of the stored entities: only the id, kept in the "_id" column by GenericDao.
 */
public class GenericEntity<ID> {

    private ID id;

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }
}
