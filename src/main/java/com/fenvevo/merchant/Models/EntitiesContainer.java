/*
 * Base for collections of entities stored in a HashMap keyed by each entity's getId(). Adding,
 * looking up and removing all go through that id, so two entities with the same id cannot both be
 * held.
 */
package com.fenvevo.merchant.Models;

import java.util.HashMap;

public abstract class EntitiesContainer<CLASS_OBJECT extends kcEntity> extends Object {

	protected HashMap<Integer, CLASS_OBJECT> mEntities;

	protected EntitiesContainer() {

		mEntities = new HashMap<Integer, CLASS_OBJECT>();
	}

	public int count() {

		return mEntities.size();

	}

	/**
	 * Returns the live map, so changes made through it alter the container.
	 */
	public HashMap<Integer, CLASS_OBJECT> getEntities() {

		return mEntities;


	}

	/**
	 * Returns null when no entity has this id.
	 */
	public kcEntity getEntity(int entityId) {

		if (mEntities.containsKey(entityId)){

			return mEntities.get(entityId);

		}

		return null;
	}

	public void addEntity(CLASS_OBJECT entity){

		// An entity whose id is already present replaces the old one; a null entity throws
		// NullPointerException.
		mEntities.put(entity.getId(),entity);
	}

	/**
	 * Null is ignored; removal is by id, so any entity with an equal id removes the stored one.
	 */
	public void removeEntity(CLASS_OBJECT entity){

		if (entity != null){

			Integer keyInteger = Integer.valueOf(entity.getId());

			if (mEntities.containsKey(Integer.valueOf(entity.getId()))){

				mEntities.remove(keyInteger);
			}
		}

	}

}
