package profiles

data class Profile(val uuid: String)

// Profiles are written by the profile editor, which is not part of this repository.
class ProfileResolver {
    val profiles = mutableListOf<Profile>()

    suspend fun loadProfiles(): List<Profile> = profiles.toList()
}
