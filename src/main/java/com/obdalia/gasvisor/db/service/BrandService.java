/*
 * Handles brand rows through BrandDao, plus save, which chooses delete, update or insert from the
 * brand's own state. Each method opens its own DAO, so calls share no state beyond the database.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;

import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.BrandDao;
import com.obdalia.gasvisor.model.Brand;

import java.util.ArrayList;

public class BrandService extends ServiceOpenDB {

    public BrandService(Context context) {
        super(context);
    }

    public long insert(Brand brand) {
        return new BrandDao(getWritableDatabase()).insert(brand);
    }

    public boolean exists(Brand brand) {
        return new BrandDao(getWritableDatabase()).exists(brand);
    }

    public long delete(Brand brand) {
        return new BrandDao(getWritableDatabase()).delete(brand);
    }

    public boolean update(Brand brand) {
        return new BrandDao(getWritableDatabase()).update(brand);
    }

    public ArrayList<Brand> getBrands() {
        return new BrandDao(getReadableDatabase()).getBrands();
    }

    public String getImage(String brandKey) {
        return new BrandDao(getReadableDatabase()).getImage(brandKey);
    }

    /**
     * A brand flagged deleted is only removed. Otherwise update is tried first, and insert runs
     * only when update reports false, so an update that succeeds is not followed by an insert.
     */
    public void save(Brand brand) {
        if (brand.isDeleted()) {
            delete(brand);
        } else if (!update(brand)) {
            insert(brand);
        }
    }
}
